// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandPacket: a command the player typed, without its slash.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
}
