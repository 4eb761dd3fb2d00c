// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket: a creative player sets an inventory slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ServerboundSetCreativeModeSlotPacket(short slotNum, ItemStack itemStack) implements Packet<ServerGamePacketListener> {
}
