/*
 * Reads and writes covenant knowledge and an optional delivery receipt under a single key of a
 * player's activity tag, with strict schema checks in both directions. read returns a blank state
 * when the key is absent but throws on any malformed content, and write validates the receipt
 * again before storing a copy. State copies its receipt on construction, and every change returns
 * a new State.
 */
package dev.braritec.rpg.industry.oath;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/** Immutable covenant state stored under one key of a player activity tag. */
public final class OathProgress {
	public static final String KEY = "forest_covenants";

	public record State(boolean home, boolean path, CompoundTag receipt) {
		/**
		 * Copies the given tag so later changes to the caller's tag do not reach this state.
		 */
		public State { receipt = receipt == null ? null : receipt.copy(); }
		public boolean knows(String id) {
			// Unknown ids throw instead of returning false.
			return switch (id) { case "home" -> home; case "path" -> path; default -> throw new IllegalArgumentException("Unknown covenant"); };
		}
		public State learn(String id) {
			return switch (id) { case "home" -> new State(true, path, receipt); case "path" -> new State(home, true, receipt); default -> throw new IllegalArgumentException("Unknown covenant"); };
		}
		public State delivery(CompoundTag value) { return new State(home, path, value); }
	}

	/** Accepts only byte tags holding 0 or 1. */
	private static boolean bool(CompoundTag tag, String key) {
		Tag value = tag.get(key);
		// Comparing against the two byte values rejects a missing key, other numeric tag types and
		// bytes such as 2, which getBooleanOr would read as true or as false.
		if (!ByteTag.valueOf((byte) 0).equals(value) && !ByteTag.valueOf((byte) 1).equals(value)) {
			throw new IllegalArgumentException("Covenant boolean");
		}
		return tag.getBooleanOr(key, false);
	}

	public static void validateReceipt(CompoundTag tag) {
		// Needs exactly these six keys, an int schema equal to 1, and both times stored as long
		// tags.
		if (!tag.keySet().equals(Set.of("schema", "id", "vow", "created", "until", "state"))
				|| !(tag.get("schema") instanceof IntTag) || tag.getIntOr("schema", 0) != 1
				|| !(tag.get("created") instanceof LongTag) || !(tag.get("until") instanceof LongTag)) {
			throw new IllegalArgumentException("Covenant receipt schema");
		}
		String id = tag.getStringOr("id", "");
		// The UUID round trip demands the canonical form: an id that parses but differs in case or
		// digits fails the equality, and an id that does not parse throws from fromString.
		if (!UUID.fromString(id).toString().equals(id)
				|| !Set.of("home", "path").contains(tag.getStringOr("vow", ""))
				|| !tag.getStringOr("state", "").equals("delivered")) {
			throw new IllegalArgumentException("Covenant receipt identity");
		}
		long created = tag.getLongOr("created", -1), until = tag.getLongOr("until", -1);
		// The duration must be 5000 to 20000 and a multiple of 50. completed stores ticks times
		// 50, so the configured 100 to 400 ticks give exactly this range; 200 ticks gives 10000.
		if (created < 0 || until <= created || until - created < 5000 || until - created > 20000
				|| (until - created) % 50 != 0) throw new IllegalArgumentException("Covenant receipt duration");
	}

	public static State read(CompoundTag activity) {
		if (!activity.contains(KEY)) return new State(false, false, null);
		// The receipt key is optional; with it absent the key set must be exactly schema, home and
		// path.
		if (!(activity.get(KEY) instanceof CompoundTag root)
				|| !(root.get("schema") instanceof IntTag)
				|| root.getIntOr("schema", 0) != 1
				|| !(root.keySet().equals(root.contains("receipt")
				? Set.of("schema", "home", "path", "receipt")
				: Set.of("schema", "home", "path")))) {
			throw new IllegalArgumentException("Covenant progress schema");
		}
		CompoundTag receipt = null;
		if (root.contains("receipt")) {
			if (!(root.get("receipt") instanceof CompoundTag r)) throw new IllegalArgumentException("Covenant receipt type");
			validateReceipt(r);
			receipt = r;
		}
		return new State(bool(root, "home"), bool(root, "path"), receipt);
	}

	public static void write(CompoundTag activity, State state) {
		CompoundTag root = new CompoundTag();
		root.putInt("schema", 1);
		root.putBoolean("home", state.home());
		root.putBoolean("path", state.path());
		// The receipt is checked before activity.put, so a malformed receipt throws and the old
		// stored value stays in place.
		if (state.receipt() != null) { validateReceipt(state.receipt()); root.put("receipt", state.receipt().copy()); }
		activity.put(KEY, root);
	}

	public static CompoundTag completed(String vow, long now, int duration) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("schema", 1);
		tag.putString("id", UUID.randomUUID().toString());
		tag.putString("vow", vow);
		tag.putLong("created", now);
		// addExact throws on overflow instead of wrapping to a small until.
		tag.putLong("until", Math.addExact(now, (long) duration * 50));
		tag.putString("state", "delivered");
		// Checking its own output rejects a negative now or an out-of-range duration; 99 ticks
		// gives 4950, below 5000, and throws.
		validateReceipt(tag);
		return tag;
	}

	private OathProgress() {}
}
