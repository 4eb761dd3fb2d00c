/*
 * Stores the highest starter contract revision a player has resolved, where 0 means none. Raising
 * CURRENT_REVISION makes older receipts report unresolved again.
 */
package dev.braritec.rpg.starter;

import com.mojang.serialization.Codec;

/**
 * Versioned durable record of the opening loadout contract that has been
 * resolved for a player.
 */
public record StarterKitReceipt(int resolvedRevision) {
	public static final int CURRENT_REVISION = 1;

	/**
	 * Decoding rejects negative numbers before the constructor would throw.
	 */
	public static final Codec<StarterKitReceipt> CODEC = Codec.intRange(0, Integer.MAX_VALUE)
		.xmap(StarterKitReceipt::new, StarterKitReceipt::resolvedRevision);

	private static final StarterKitReceipt INITIAL = new StarterKitReceipt(0);

	public StarterKitReceipt {
		if (resolvedRevision < 0) {
			throw new IllegalArgumentException("Starter receipt revision cannot be negative");
		}
	}

	public static StarterKitReceipt initial() {
		return INITIAL;
	}

	public boolean resolvesCurrentContract() {
		return resolvedRevision >= CURRENT_REVISION;
	}

	/**
	 * Returns this when already current, which lets callers detect no change with equals.
	 */
	public StarterKitReceipt resolveCurrentContract() {
		return resolvesCurrentContract() ? this : new StarterKitReceipt(CURRENT_REVISION);
	}
}
