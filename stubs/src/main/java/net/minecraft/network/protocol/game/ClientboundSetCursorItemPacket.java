// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket: the item held on the cursor.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetCursorItemPacket(ItemStack contents) implements Packet<ClientGamePacketListener> {
}
