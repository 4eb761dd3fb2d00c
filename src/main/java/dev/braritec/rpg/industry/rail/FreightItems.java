/*
 * Accepts an item stack as a freight filter only when it is non-empty and encodes to NBT of at
 * most 16384 bytes.
 */
package dev.braritec.rpg.industry.rail;

import com.mojang.serialization.DataResult;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class FreightItems {
	public static final int MAX_FILTER_BYTES = 16 * 1024;

	private FreightItems() {}

	public static boolean supported(ServerLevel level, ItemStack stack) {
		if (stack.isEmpty()) return false;
		try {
			// A one-item copy is measured so the stack count does not change the result, and both
			// encode errors and thrown exceptions count as unsupported.
			DataResult<Tag> encoded = ItemStack.CODEC.encodeStart(level.registryAccess()
					.createSerializationContext(NbtOps.INSTANCE), stack.copyWithCount(1));
			return encoded.result().filter(t -> t.sizeInBytes() <= MAX_FILTER_BYTES).isPresent();
		} catch (RuntimeException invalid) {
			return false;
		}
	}
}
