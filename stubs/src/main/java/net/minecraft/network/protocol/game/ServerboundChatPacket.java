// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatPacket: a chat line the player typed.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListener> {
}
