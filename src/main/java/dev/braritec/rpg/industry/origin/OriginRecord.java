/*
 * Holds one player's origin progress as an immutable record that moves through three stages: 0 is
 * chosen, 1 is started under a mentor, and 2 is completed. `chosen` builds the stage 0 record from
 * config. `started` and `completed` each return a new record one stage further on, with `revision`
 * raised by one. The compact constructor rejects any combination of fields that breaks these
 * rules. The codecs save the same ranges, so data that is decoded or built in code passes one set
 * of checks.
 */
package dev.braritec.rpg.industry.origin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

/** Immutable personal origin state and one contracted mentor. */
public record OriginRecord(UUID player, String kind, int stage,
		Optional<Mentor> mentor, int harvestGoal, long craftedBaseline,
		long travelBaseline, int travelGoal, int revision) {
	/**
	 * The codec ranges match the constructor limits, but the two baselines are plain longs here,
	 * so a negative baseline decodes and then fails in the constructor with
	 * `IllegalArgumentException`.
	 */
	public static final Codec<OriginRecord> CODEC = RecordCodecBuilder.create(record -> record
			.group(UUIDUtil.CODEC.fieldOf("player").forGetter(OriginRecord::player),
					Codec.STRING.fieldOf("kind").forGetter(OriginRecord::kind),
					Codec.intRange(0, 2).fieldOf("stage").forGetter(OriginRecord::stage),
					Mentor.CODEC.optionalFieldOf("mentor").forGetter(OriginRecord::mentor),
					Codec.intRange(2, 16).fieldOf("harvest_goal").forGetter(OriginRecord::harvestGoal),
					Codec.LONG.fieldOf("crafted_baseline").forGetter(OriginRecord::craftedBaseline),
					Codec.LONG.fieldOf("travel_baseline").forGetter(OriginRecord::travelBaseline),
					Codec.intRange(10_000, 100_000).fieldOf("travel_goal").forGetter(OriginRecord::travelGoal),
					Codec.intRange(0, 1_000_000).fieldOf("revision").forGetter(OriginRecord::revision))
			.apply(record, OriginRecord::new));

	/**
	 * Stage and mentor must agree: stage 0 never has a mentor and stages 1 and 2 always have one.
	 * `kind` must be an id that `OriginKind.find` recognises. A null `mentor` is rejected, but
	 * only an empty `Optional` is allowed.
	 */
	public OriginRecord {
		if (player == null || OriginKind.find(kind).isEmpty() || stage < 0 || stage > 2 || mentor == null
				|| harvestGoal < 2 || harvestGoal > 16 || travelGoal < 10_000 || travelGoal > 100_000
				|| craftedBaseline < 0L || travelBaseline < 0L || revision < 0 || revision > 1_000_000
				|| (stage == 0 && mentor.isPresent()) || (stage > 0 && mentor.isEmpty())) {
			throw new IllegalArgumentException("Origin progress state");
		}
	}

	/**
	 * Builds the stage 0 record with no mentor, zero baselines and revision 0, taking both goals
	 * from config. A config harvest goal outside 2 to 16 or travel goal outside 10_000 to 100_000
	 * makes the constructor throw.
	 */
	public static OriginRecord chosen(UUID player, OriginKind kind, OriginConfig config) {
		return new OriginRecord(player, kind.id, 0, Optional.empty(), config.harvestGoal(),
				0L, 0L, config.travelCm(), 0);
	}

	/**
	 * Moves stage 0 to 1, attaches the mentor and records the given baselines. For example,
	 * revision 0 becomes 1. Calling it at any other stage throws instead of returning a record.
	 */
	public OriginRecord started(Mentor actual, long crafted, long travel) {
		if (this.stage != 0) throw new IllegalStateException("Origin already begun");
		return new OriginRecord(this.player, this.kind, 1, Optional.of(actual), this.harvestGoal,
				crafted, travel, this.travelGoal, this.revision + 1);
	}

	/**
	 * Moves stage 1 to 2, keeping the mentor and baselines unchanged so `OriginState.replace`
	 * accepts the step.
	 */
	public OriginRecord completed() {
		if (this.stage != 1) throw new IllegalStateException("Origin completion phase");
		return new OriginRecord(this.player, this.kind, 2, this.mentor, this.harvestGoal,
				this.craftedBaseline, this.travelBaseline, this.travelGoal, this.revision + 1);
	}

	/**
	 * The mentor the player was contracted to. `OriginService` uses `lesson` as the key for
	 * evidence lookups and compares `lineage` against the villager the player completes at.
	 */
	public record Mentor(UUID lesson, UUID lineage, String name, String town,
			GlobalPos lastSeen) {
		public static final Codec<Mentor> CODEC = RecordCodecBuilder.create(record -> record
				.group(UUIDUtil.CODEC.fieldOf("lesson").forGetter(Mentor::lesson),
						UUIDUtil.CODEC.fieldOf("lineage").forGetter(Mentor::lineage),
						Codec.STRING.fieldOf("name").forGetter(Mentor::name),
						Codec.STRING.fieldOf("town").forGetter(Mentor::town),
						GlobalPos.CODEC.fieldOf("last_seen").forGetter(Mentor::lastSeen))
				.apply(record, Mentor::new));

		/**
		 * `name` may hold at most 64 code points, so a surrogate pair counts once. `town` is
		 * limited to 256 UTF-16 chars. A blank value in either one throws.
		 */
		public Mentor {
			if (name.isBlank() || name.codePointCount(0, name.length()) > 64 || town.isBlank()
					|| town.length() > 256) throw new IllegalArgumentException("Origin mentor");
		}
	}

	/**
	 * One harvest sighting. `OriginService.harvested` fills it with the crop position and the
	 * overworld game time, so ticks from different dimensions share one clock.
	 */
	public record Stamp(GlobalPos position, long tick) {
		public static final Codec<Stamp> CODEC = RecordCodecBuilder.create(record -> record
				.group(GlobalPos.CODEC.fieldOf("position").forGetter(Stamp::position),
						Codec.LONG.fieldOf("tick").forGetter(Stamp::tick))
				.apply(record, Stamp::new));

		public Stamp {
			if (tick < 0L) throw new IllegalArgumentException("Origin harvest clock");
		}
	}
}
