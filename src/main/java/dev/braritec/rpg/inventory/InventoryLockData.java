/*
 * An immutable bit set of locked player slots 0 to 35, one bit per slot. It is checked when built,
 * when loaded from saved data and when decoded from the network.
 */
package dev.braritec.rpg.inventory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record InventoryLockData(long lockedMask) {
	public static final int SLOT_COUNT = 36;
	/**
	 * The low 36 bits are set; any bit above bit 35, or the sign bit, makes a mask invalid.
	 */
	private static final long VALID_MASK = (1L << SLOT_COUNT) - 1L;
	public static final Codec<InventoryLockData> CODEC = Codec.LONG.flatXmap(
		mask -> valid(mask)
			? DataResult.success(new InventoryLockData(mask))
			: DataResult.error(() -> "Inventory lock mask is out of range"),
		data -> DataResult.success(data.lockedMask)
	);
	/**
	 * Built from CODEC, so network data passes the same range check as saved data.
	 */
	public static final StreamCodec<ByteBuf, InventoryLockData> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

	public InventoryLockData {
		if (!valid(lockedMask)) {
			throw new IllegalArgumentException("Inventory lock mask is out of range");
		}
	}

	/**
	 * Declared after VALID_MASK so that the constructor's check sees it already initialised.
	 */
	private static final InventoryLockData INITIAL = new InventoryLockData(0L);

	public static InventoryLockData initial() {
		return INITIAL;
	}

	public boolean isLocked(int slot) {
		return validSlot(slot) && (lockedMask & 1L << slot) != 0L;
	}

	public InventoryLockData toggle(int slot) {
		if (!validSlot(slot)) {
			return this;
		}
		// Shift binds tighter than XOR, so only one bit flips: mask 0 toggled at slot 3 gives 8,
		// and toggling slot 3 again gives 0.
		return new InventoryLockData(lockedMask ^ 1L << slot);
	}

	public int lockedCount() {
		return Long.bitCount(lockedMask);
	}

	public static boolean validSlot(int slot) {
		return slot >= 0 && slot < SLOT_COUNT;
	}

	private static boolean valid(long mask) {
		return mask >= 0L && (mask & ~VALID_MASK) == 0L;
	}
}
