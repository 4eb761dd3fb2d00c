/*
 * Immutable record of one beacon claim: owner, expiry, square area, authorized players with
 * permission masks, an optional code-lock hash and per-player code attempts. The canonical
 * constructor enforces limits and normalizes every collection, so each instance, decoded or built
 * in code, satisfies the same rules. The codec writes sets and maps as sorted lists, giving the
 * same claim the same serialized form.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.permissions.BaseRoles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record BeaconClaim(UUID claimId, String dimensionId, BlockPos beaconPos, UUID ownerId, long expiresAtMillis,
		int areaSize, Set<UUID> authorizedIds, String codeHash, Map<UUID, BeaconCodeAttempt> codeAttempts, Map<UUID, Integer> permissions) {
	/**
	 * Cap on authorized players, not counting the owner.
	 */
	public static final int DEFAULT_MAX_AUTHORIZED = 32;
	/**
	 * Cap on kept code-attempt records; older records beyond it are dropped.
	 */
	public static final int MAX_CODE_ATTEMPT_RECORDS = 256;

	/**
	 * Missing area_size decodes as 32 and missing lists as empty; attempts are rebuilt through
	 * attemptMap, so a duplicate player in the list fails decoding.
	 */
	public static final Codec<BeaconClaim> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			UUIDUtil.CODEC.fieldOf("claim_id").forGetter(BeaconClaim::claimId),
			Codec.STRING.fieldOf("dimension").forGetter(BeaconClaim::dimensionId),
			BlockPos.CODEC.fieldOf("beacon_pos").forGetter(BeaconClaim::beaconPos),
			UUIDUtil.CODEC.fieldOf("owner_id").forGetter(BeaconClaim::ownerId),
			ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("expires_at_millis").forGetter(BeaconClaim::expiresAtMillis),
			Codec.INT.optionalFieldOf("area_size", 32).forGetter(BeaconClaim::areaSize),
			UUIDUtil.CODEC.listOf().optionalFieldOf("authorized_ids", List.of()).forGetter(claim -> claim.authorizedIds().stream().sorted().toList()),
			Codec.STRING.optionalFieldOf("code_hash", "").forGetter(BeaconClaim::codeHash),
			BeaconCodeAttempt.CODEC.listOf().optionalFieldOf("code_attempts", List.of()).forGetter(claim -> claim.codeAttempts().values().stream()
					.sorted(Comparator.comparing(BeaconCodeAttempt::playerId)).toList()),
			BaseRoles.CODEC.optionalFieldOf("permissions", Map.of()).forGetter(BeaconClaim::permissions))
			.apply(instance, (claimId, dimension, beaconPos, ownerId, expiresAtMillis, areaSize, authorizedIds, codeHash, attempts, permissions) ->
					new BeaconClaim(claimId, dimension, beaconPos, ownerId, expiresAtMillis, areaSize, Set.copyOf(authorizedIds),
							codeHash, attemptMap(attempts), permissions)));

	public BeaconClaim {
		Objects.requireNonNull(claimId, "claimId");
		Objects.requireNonNull(dimensionId, "dimensionId");
		Objects.requireNonNull(beaconPos, "beaconPos");
		Objects.requireNonNull(ownerId, "ownerId");
		Objects.requireNonNull(authorizedIds, "authorizedIds");
		Objects.requireNonNull(codeHash, "codeHash");
		Objects.requireNonNull(codeAttempts, "codeAttempts");
		// The area is validated before any normalizing, so a bad size always throws.
		if (!BeaconProtectionAreaRules.validSize(areaSize))
			throw new IllegalArgumentException("Invalid claim area size");
		// The owner is removed before counting, so an owner listed among the authorized does not
		// use a slot; 33 other players throw.
		var normalized = new LinkedHashSet<>(authorizedIds);
		normalized.remove(ownerId);
		if (normalized.size() > DEFAULT_MAX_AUTHORIZED)
			throw new IllegalArgumentException("Too many authorized players");
		beaconPos = beaconPos.immutable();
		authorizedIds = Set.copyOf(normalized);
		// Permissions are normalized against the final set, after the owner is removed.
		permissions = BaseRoles.normalize(authorizedIds, permissions);
		// An empty hash means no code lock; a non-empty one must pass validHash.
		if (!codeHash.isEmpty() && !BeaconCodeRules.validHash(codeHash))
			throw new IllegalArgumentException("Invalid CODE LOCK hash");
		var normalizedAttempts = new LinkedHashMap<UUID, BeaconCodeAttempt>();
		var eligibleAttempts = new ArrayList<Map.Entry<UUID, BeaconCodeAttempt>>();
		// Without a code lock every attempt is dropped; otherwise keys must match the attempt's
		// player, and owner or authorized players' attempts are discarded.
		if (!codeHash.isEmpty()) for (var entry : codeAttempts.entrySet()) {
			var playerId = Objects.requireNonNull(entry.getKey(), "codeAttempts key");
			var attempt = Objects.requireNonNull(entry.getValue(), "codeAttempts value");
			if (!playerId.equals(attempt.playerId()))
				throw new IllegalArgumentException("Mismatched CODE LOCK player");
			if (!ownerId.equals(playerId) && !authorizedIds.contains(playerId))
				eligibleAttempts.add(entry);
		}
		// Newest first by max(blockedUntil, lastAttempt), ties by UUID; A with blocked 500 and
		// last 100 scores 500, B with last 300 scores 300, so A is kept first.
		eligibleAttempts.sort(Comparator.comparingLong((Map.Entry<UUID, BeaconCodeAttempt> entry) ->
				attemptRecency(entry.getValue())).reversed().thenComparing(Map.Entry::getKey));
		for (var entry : eligibleAttempts) {
			// Only the 256 most recent eligible attempts survive.
			if (normalizedAttempts.size() >= MAX_CODE_ATTEMPT_RECORDS) break;
			normalizedAttempts.put(entry.getKey(), entry.getValue());
		}
		// The result is immutable; the sorted insertion order is not kept.
		codeAttempts = Map.copyOf(normalizedAttempts);
	}

	public BeaconClaim(UUID claimId, String dimensionId, BlockPos beaconPos, UUID ownerId, long expiresAtMillis) {
		// Shorter constructors default to area 32, no authorized players, no code, no attempts and
		// no permissions.
		this(claimId, dimensionId, beaconPos, ownerId, expiresAtMillis, 32, Set.of(), "", Map.of());
	}

	public BeaconClaim(UUID claimId, String dimensionId, BlockPos beaconPos, UUID ownerId,
			long expiresAtMillis, int areaSize) {
		this(claimId, dimensionId, beaconPos, ownerId, expiresAtMillis, areaSize, Set.of(), "", Map.of());
	}

	public BeaconClaim(UUID claimId, String dimensionId, BlockPos beaconPos, UUID ownerId,
			long expiresAtMillis, Set<UUID> authorizedIds) {
		this(claimId, dimensionId, beaconPos, ownerId, expiresAtMillis, 32, authorizedIds, "", Map.of());
	}

	public BeaconClaim(UUID claimId, String dimensionId, BlockPos beaconPos, UUID ownerId,
			long expiresAtMillis, int areaSize, Set<UUID> authorizedIds,
			String codeHash, Map<UUID, BeaconCodeAttempt> codeAttempts) {
		this(claimId, dimensionId, beaconPos, ownerId, expiresAtMillis, areaSize, authorizedIds, codeHash, codeAttempts, Map.of());
	}

	public int permissionsFor(UUID playerId) {
		return BaseRoles.mask(ownerId, authorizedIds, permissions, playerId);
	}

	public boolean contains(String dimension, BlockPos pos) {
		// Bounds are inclusive and may differ on each side through the negative and positive
		// radii; height is ignored.
		return dimensionId.equals(dimension)
				&& pos.getX() >= beaconPos.getX() - BeaconProtectionAreaRules.negativeRadius(areaSize)
				&& pos.getX() <= beaconPos.getX() + BeaconProtectionAreaRules.positiveRadius(areaSize)
				&& pos.getZ() >= beaconPos.getZ() - BeaconProtectionAreaRules.negativeRadius(areaSize)
				&& pos.getZ() <= beaconPos.getZ() + BeaconProtectionAreaRules.positiveRadius(areaSize);
	}

	public boolean activeAt(long now) {
		// Expiry is exclusive: at now equal to expiresAtMillis the claim is already inactive.
		return expiresAtMillis > now;
	}

	public boolean isAuthorized(UUID playerId) {
		return ownerId.equals(playerId) || authorizedIds.contains(playerId);
	}

	public boolean hasCode() {
		return !codeHash.isEmpty();
	}

	private static long attemptRecency(BeaconCodeAttempt attempt) {
		// Recency is whichever is later, the block end or the last attempt.
		return Math.max(attempt.blockedUntilMillis(), attempt.lastAttemptMillis());
	}

	private static Map<UUID, BeaconCodeAttempt> attemptMap(List<BeaconCodeAttempt> attempts) {
		var result = new LinkedHashMap<UUID, BeaconCodeAttempt>();
		for (var attempt : attempts)
			if (result.putIfAbsent(attempt.playerId(), attempt) != null)
				throw new IllegalArgumentException("Duplicate CODE LOCK attempt player");
		return result;
	}
}
