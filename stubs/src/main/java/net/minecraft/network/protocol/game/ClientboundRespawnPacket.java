// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRespawnPacket: the player plays on in a level, another dimension's where it changed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo) implements Packet<ClientGamePacketListener> {
}
