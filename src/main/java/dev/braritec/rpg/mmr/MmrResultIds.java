/*
 * Derives result ids as name-based UUIDs from UTF-8 text, so the same inputs always give the same
 * id and a replayed event maps to the result it already produced. Each kind uses its own prefix or
 * format, keeping kinds apart.
 */
package dev.braritec.rpg.mmr;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Builds deterministic name-based result ids. */
public final class MmrResultIds {
	private MmrResultIds() {
	}

	static UUID fromSequence(UUID seed, long sequence) {
		// Sequences start at 1; zero or negative values throw.
		if (sequence <= 0L) throw new IllegalArgumentException("MMR result sequence must be positive");
		String input = seed + "|" + sequence;
		return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8));
	}

	public static UUID mobKill(UUID mobId) {
		if (mobId == null) throw new IllegalArgumentException("Mob UUID cannot be null");
		String input = "mob-kill|" + mobId;
		return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8));
	}

	/** Uses its own prefix so the id differs from {@link #mobKill} for the same mob. */
	public static UUID neutralHostileKill(UUID mobId) {
		if (mobId == null) throw new IllegalArgumentException("Hostile mob UUID cannot be null");
		String input = "neutral-hostile-kill|" + mobId;
		return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8));
	}

	public static UUID assist(UUID defeatId, UUID assisterId) {
		if (defeatId == null || assisterId == null) {
			throw new IllegalArgumentException("Assist identity requires both UUIDs");
		}
		// Both ids feed the name, so each assister gets a distinct id for each defeat.
		String input = "assist|" + defeatId + "|" + assisterId;
		return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8));
	}
}
