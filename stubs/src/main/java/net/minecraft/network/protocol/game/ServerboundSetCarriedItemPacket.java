// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket: the player selects a hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
}
