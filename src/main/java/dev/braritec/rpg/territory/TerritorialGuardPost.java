/*
 * Persisted record of where a defender is stationed, bound to one claim id and dimension. The
 * codec and the constructor accept only schema 1, a non-blank dimension and a non-negative
 * revision, so stored data from any other schema fails to load rather than being read.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record TerritorialGuardPost(int schemaVersion, UUID claimId, String dimensionId,
		BlockPos position, long revision) {
	public static final int CURRENT_SCHEMA = 1;
	public static final Codec<TerritorialGuardPost> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ExtraCodecs.POSITIVE_INT.fieldOf("schema_version").forGetter(TerritorialGuardPost::schemaVersion),
			UUIDUtil.CODEC.fieldOf("claim_id").forGetter(TerritorialGuardPost::claimId),
			Codec.STRING.fieldOf("dimension").forGetter(TerritorialGuardPost::dimensionId),
			BlockPos.CODEC.fieldOf("position").forGetter(TerritorialGuardPost::position),
			ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("revision").forGetter(TerritorialGuardPost::revision)
	).apply(instance, TerritorialGuardPost::new));

	public TerritorialGuardPost {
		if (schemaVersion != CURRENT_SCHEMA) {
			throw new IllegalArgumentException("unsupported guard post schema");
		}
		Objects.requireNonNull(claimId, "claimId");
		Objects.requireNonNull(dimensionId, "dimensionId");
		Objects.requireNonNull(position, "position");
		if (dimensionId.isBlank() || revision < 0L) {
			throw new IllegalArgumentException("invalid guard post");
		}
		// Keeps an immutable position, so later changes to a mutable BlockPos passed in cannot
		// move the stored post.
		position = position.immutable();
	}

	public static TerritorialGuardPost capture(BeaconClaim claim, BlockPos position) {
		// New posts always start at revision 0 and take the claim's own dimension.
		return new TerritorialGuardPost(CURRENT_SCHEMA, claim.claimId(), claim.dimensionId(), position, 0L);
	}

	/**
	 * A post belongs to a claim only while the ids and dimensions match and the claim still
	 * contains the position. A claim whose area no longer covers the position therefore rejects
	 * the post.
	 */
	public boolean belongsTo(BeaconClaim claim) {
		return claimId.equals(claim.claimId()) && dimensionId.equals(claim.dimensionId()) &&
				claim.contains(dimensionId, position);
	}
}
