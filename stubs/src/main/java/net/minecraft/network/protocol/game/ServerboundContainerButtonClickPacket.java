// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket: the player clicks a menu button.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<ServerGamePacketListener> {
}
