/*
 * An immutable record of one commission a player accepted from a village giver: type, objective,
 * target and progress, accepting and expiry ticks, the evidence values already counted, and the
 * witnessed target for unique hunts only. The compact constructor enforces every rule, so records
 * built by the codec, advance or withHunt are always consistent. Updates return new records.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record VillageCommission(String playerId, String villageKey, String giverId, String typeId, String objectiveId,
		int target, int progress, long acceptedTick, long expiresTick, List<Long> evidence,
		Optional<VillageCommissionHuntTarget> hunt) {
	/**
	 * Decoding goes through the canonical constructor, so stored data must satisfy the same
	 * checks; objective defaults to empty and progress to 0.
	 */
	public static final Codec<VillageCommission> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("player").forGetter(VillageCommission::playerId),
			Codec.STRING.fieldOf("village").forGetter(VillageCommission::villageKey),
			Codec.STRING.fieldOf("giver").forGetter(VillageCommission::giverId),
			Codec.STRING.fieldOf("type").forGetter(VillageCommission::typeId),
			Codec.STRING.optionalFieldOf("objective", "").forGetter(VillageCommission::objectiveId),
			ExtraCodecs.POSITIVE_INT.fieldOf("target").forGetter(VillageCommission::target),
			ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("progress", 0).forGetter(VillageCommission::progress),
			Codec.LONG.fieldOf("accepted_tick").forGetter(VillageCommission::acceptedTick),
			Codec.LONG.fieldOf("expires_tick").forGetter(VillageCommission::expiresTick),
			Codec.LONG.listOf().optionalFieldOf("evidence", List.of()).forGetter(VillageCommission::evidence),
			VillageCommissionHuntTarget.CODEC.optionalFieldOf("unique_hunt").forGetter(VillageCommission::hunt)
	).apply(instance, VillageCommission::new));

	/**
	 * Supplies no hunt, so it is valid only for types other than UNIQUE_HUNT.
	 */
	public VillageCommission(String playerId, String villageKey, String giverId, String typeId, String objectiveId,
			int target, int progress, long acceptedTick, long expiresTick, List<Long> evidence) {
		this(playerId, villageKey, giverId, typeId, objectiveId, target, progress, acceptedTick, expiresTick,
				evidence, Optional.empty());
	}

	public VillageCommission {
		VillageCommissionType resolvedType = VillageCommissionType.byId(typeId);
		// The type id must resolve, every string except objective must be non-blank, and expiry
		// must be strictly after acceptance.
		if (playerId == null || playerId.isBlank() || villageKey == null || villageKey.isBlank()
				|| giverId == null || giverId.isBlank() || resolvedType == null || objectiveId == null
				|| target < 1 || progress < 0 || expiresTick <= acceptedTick || evidence == null)
			throw new IllegalArgumentException("Invalid village commission");
		if (resolvedType == VillageCommissionType.PROVISIONS
				&& Identifier.tryParse(objectiveId) == null) throw new IllegalArgumentException(
				"Provision commission requires a valid item identifier");
		// Progress above target is clamped rather than rejected, e.g. 12 of 10 becomes 10.
		progress = Math.min(target, progress);
		evidence = List.copyOf(evidence);
		// A hunt is present exactly when the type is UNIQUE_HUNT. Then target must be 1, the
		// objective must equal the hunt entity's string form, and progress must be 1 in phase
		// "ready" and 0 otherwise.
		if (hunt == null || (resolvedType == VillageCommissionType.UNIQUE_HUNT) != hunt.isPresent())
			throw new IllegalArgumentException("Unique hunt requires its witnessed individual");
		if (hunt.isPresent() && (target != 1 || !objectiveId.equals(hunt.get().entity().toString())
				|| progress != (hunt.get().phase().equals("ready") ? 1 : 0)))
			throw new IllegalArgumentException("Unique hunt progress must match its evidence");
	}

	public VillageCommissionType type() {
		// Never null, since the constructor rejects unknown type ids.
		return VillageCommissionType.byId(typeId);
	}

	public boolean complete() {
		return progress >= target;
	}

	public boolean expired(long nowTick) {
		// A hunt in phase "ready" never expires; anything else expires once nowTick reaches
		// expiresTick.
		return (hunt.isEmpty() || !hunt.get().phase().equals("ready")) && nowTick >= expiresTick;
	}

	public VillageCommission advance(int amount, Long evidenceValue) {
		// Hunts advance only through withHunt, and non-positive amounts are ignored.
		if (amount < 1 || hunt.isPresent()) return this;
		// An evidence value already recorded returns the same record, so one event cannot count
		// twice. A null value always counts and is not recorded. For example, progress 8 of 10
		// advanced by 5 gives 10.
		if (evidenceValue != null && evidence.contains(evidenceValue)) return this;
		List<Long> updatedEvidence = evidenceValue == null
				? evidence
				: Stream.concat(evidence.stream(), Stream.of(evidenceValue)).toList();
		return new VillageCommission(playerId, villageKey, giverId, typeId, objectiveId, target,
				Math.min(target, progress + amount), acceptedTick, expiresTick, updatedEvidence, hunt);
	}

	public VillageCommission withHunt(VillageCommissionHuntTarget next) {
		// Only the phase may change: entity, dimension and species must match the current hunt,
		// and a commission without a hunt always throws. Progress is recomputed from the new
		// phase.
		if (hunt.isEmpty() || !hunt.get().entity().equals(next.entity())
				|| !hunt.get().dimension().equals(next.dimension()) || !hunt.get().species().equals(next.species()))
			throw new IllegalArgumentException("Cannot replace a hunt target");
		return new VillageCommission(playerId, villageKey, giverId, typeId, objectiveId, target,
				next.phase().equals("ready") ? 1 : 0, acceptedTick, expiresTick, evidence, Optional.of(next));
	}
}
