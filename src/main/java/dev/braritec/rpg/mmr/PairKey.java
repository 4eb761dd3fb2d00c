/*
 * Identifies an unordered pair of two distinct player UUIDs by storing them in UUID.compareTo
 * order, so the same two players always give equal keys. canonical builds a key from either
 * argument order, while the constructor rejects unsorted input.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** Canonical unordered pair with stable persisted ordering. */
public record PairKey(UUID first, UUID second) {
	/**
	 * Decoding goes through canonical, so stored entries in either order still load.
	 */
	public static final Codec<PairKey> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		UUIDUtil.CODEC.fieldOf("first").forGetter(PairKey::first),
		UUIDUtil.CODEC.fieldOf("second").forGetter(PairKey::second)
	).apply(instance, PairKey::canonical));

	public PairKey {
		if (first == null || second == null || first.equals(second)) {
			throw new IllegalArgumentException("A pair requires two distinct UUIDs");
		}
		if (first.compareTo(second) > 0) {
			throw new IllegalArgumentException("PairKey must be canonical");
		}
	}

	/**
	 * A null argument makes compareTo throw NullPointerException. Two equal UUIDs reach the
	 * constructor and get its IllegalArgumentException.
	 */
	public static PairKey canonical(UUID left, UUID right) {
		return left.compareTo(right) <= 0 ? new PairKey(left, right) : new PairKey(right, left);
	}

	public boolean isFirst(UUID playerId) {
		return first.equals(playerId);
	}
}
