// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket: the player toggles a menu slot on or off (the crafter's grid).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerSlotStateChangedPacket(int slotId, int containerId, boolean newState) implements Packet<ServerGamePacketListener> {
}
