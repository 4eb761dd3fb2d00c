// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket: one slot of the player's inventory.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements Packet<ClientGamePacketListener> {
}
