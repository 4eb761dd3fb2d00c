// Stand-in for Minecraft's net.minecraft.server.Services: the server's services (here the name cache).
package net.minecraft.server;

import net.minecraft.server.players.NameToIdCache;

public record Services(NameToIdCache nameToIdCache) {
}
