// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundRenameItemPacket: the name a player types in the open anvil.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundRenameItemPacket(String getName) implements Packet<ServerGamePacketListener> {
}
