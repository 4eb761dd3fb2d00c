/*
 * Defines the immutable receipt for one sealed shipment, plus its route, terms and closing
 * evidence, each with a codec and a compact constructor that rejects out-of-range data on both
 * decode and direct construction. A receipt starts open at stage 0 with no closing. Later copies
 * are produced only through declare and finish, each raising revision by one. The constructor ties
 * every stage above 0 to the matching closing reason, so a receipt whose stage and evidence
 * disagree cannot exist.
 */
package dev.braritec.rpg.industry.cargo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

/** Immutable receipt for one sealed cargo shipment; stage 0 is open, higher stages match the closing reason. */
public record CargoRecord(UUID id, UUID owner, String ownerName, Route route, Terms terms, String digest, boolean declared,
		int stage, long created, int revision, Optional<Closing> closing) {
	/**
	 * Source and destination are names that must differ, while from and to must lie in the same
	 * dimension; each name is capped at 256 characters.
	 */
	public record Route(String source, String destination, GlobalPos from, GlobalPos to) {
		public static final Codec<Route> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.fieldOf("source").forGetter(Route::source),
				Codec.STRING.fieldOf("destination").forGetter(Route::destination), GlobalPos.CODEC.fieldOf("from").forGetter(Route::from),
				GlobalPos.CODEC.fieldOf("to").forGetter(Route::to)).apply(i, Route::new));
		public Route {
			if (source == null || destination == null || source.isBlank() || destination.isBlank() || source.equals(destination)
					|| source.length() > 256 || destination.length() > 256 || from == null || to == null || !from.dimension().equals(to.dimension()))
				throw new IllegalArgumentException("Cargo route");
		}
	}
	/**
	 * Count is limited to 1–64 and reward to 1–4096; duty must be at least 1 and never exceed the
	 * reward, so terms of reward 10 accept any duty from 1 to 10.
	 */
	public record Terms(String item, int count, int reward, int duty) {
		public static final Codec<Terms> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.STRING.fieldOf("item").forGetter(Terms::item),
				Codec.INT.fieldOf("count").forGetter(Terms::count), Codec.INT.fieldOf("reward").forGetter(Terms::reward),
				Codec.INT.fieldOf("duty").forGetter(Terms::duty)).apply(i, Terms::new));
		public Terms {
			if (Identifier.tryParse(item) == null || item.length() > 256 || count < 1 || count > 64 || reward < 1 || reward > 4096
					|| duty < 1 || duty > reward) throw new IllegalArgumentException("Cargo terms");
		}
	}
	/**
	 * Reason must be one of the five closing words; the top-level constructor additionally
	 * requires it to match the stage.
	 */
	public record Closing(UUID actor, String reason, GlobalPos where) {
		public static final Codec<Closing> CODEC = RecordCodecBuilder.create(i -> i.group(UUIDUtil.CODEC.fieldOf("actor").forGetter(Closing::actor),
				Codec.STRING.fieldOf("reason").forGetter(Closing::reason), GlobalPos.CODEC.fieldOf("where").forGetter(Closing::where)).apply(i, Closing::new));
		public Closing {
			if (actor == null || !List.of("delivered", "opened", "seized", "retired", "insured_loss").contains(reason) || where == null)
				throw new IllegalArgumentException("Cargo closure evidence");
		}
	}
	/**
	 * Stage and revision are range-checked here as well as in the constructor, so bad saved values
	 * fail during decoding.
	 */
	public static final Codec<CargoRecord> CODEC = RecordCodecBuilder.create(i -> i.group(UUIDUtil.CODEC.fieldOf("id").forGetter(CargoRecord::id),
			UUIDUtil.CODEC.fieldOf("owner").forGetter(CargoRecord::owner), Codec.STRING.fieldOf("owner_name").forGetter(CargoRecord::ownerName),
			Route.CODEC.fieldOf("route").forGetter(CargoRecord::route), Terms.CODEC.fieldOf("terms").forGetter(CargoRecord::terms),
			Codec.STRING.fieldOf("digest").forGetter(CargoRecord::digest), Codec.BOOL.fieldOf("declared").forGetter(CargoRecord::declared),
			Codec.intRange(0, 5).fieldOf("stage").forGetter(CargoRecord::stage), Codec.LONG.fieldOf("created").forGetter(CargoRecord::created),
			Codec.intRange(0, 16).fieldOf("revision").forGetter(CargoRecord::revision), Closing.CODEC.optionalFieldOf("closing").forGetter(CargoRecord::closing))
			.apply(i, CargoRecord::new));
	/**
	 * The stage indexes the reason list: stage 1 needs "delivered", 2 "opened", 3 "seized", 4
	 * "retired", 5 "insured_loss". Digest must be 64 lowercase hex characters.
	 */
	public CargoRecord {
		if (id == null || owner == null || ownerName == null || ownerName.isBlank() || ownerName.length() > 64
				|| ownerName.codePoints().anyMatch(Character::isISOControl) || route == null || terms == null || digest == null
				|| !digest.matches("[0-9a-f]{64}") || stage < 0 || stage > 5 || created < 0 || revision < 0 || revision > 16
				|| closing == null || (stage == 0 && closing.isPresent()) || (stage > 0 && (closing.isEmpty() || !closing.get().reason()
						.equals(List.of("", "delivered", "opened", "seized", "retired", "insured_loss").get(stage)))))
			throw new IllegalArgumentException("Cargo receipt");
	}
	/**
	 * Declaration is a one-time step on an open receipt; stage and closing stay unchanged.
	 */
	public CargoRecord declare() {
		if (stage != 0 || declared) throw new IllegalStateException("Cargo declaration phase");
		return new CargoRecord(id, owner, ownerName, route, terms, digest, true, stage, created, revision + 1, closing);
	}
	/**
	 * Result becomes the new stage, so the closing passed in must carry the reason for that stage
	 * or the constructor throws; for example, finish(2, closing with "opened") on a stage-4
	 * receipt gives stage 2.
	 */
	public CargoRecord finish(int result, Closing actual) {
		// Open receipts may close any way; retired or insured-lost ones may still be opened, and retired ones may become insured losses.
		if ((stage != 0 && !((stage == 4 || stage == 5) && result == 2) && !(stage == 4 && result == 5)) || result < 1 || result > 5)
			throw new IllegalStateException("Cargo final phase");
		// Because revision is capped at 16, a receipt that has already been changed sixteen times
		// cannot produce another copy.
		return new CargoRecord(id, owner, ownerName, route, terms, digest, declared, result, created, revision + 1, Optional.of(actual));
	}
}
