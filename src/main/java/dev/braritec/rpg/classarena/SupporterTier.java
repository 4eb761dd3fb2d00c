/*
 * Supporter ranks, each with a stored id, display label, queue priority 0..3 and chat tag color;
 * the priority sets both queue order and the highest emblem a rank unlocks.
 */
package dev.braritec.rpg.classarena;

public enum SupporterTier {
	NONE("ninguno", "", 0, 0xFFFFFF), SPROUT("brote", "Brote", 1, 0x8DD6A5),
	GROVE("floresta", "Floresta", 2, 0x62D8D2), AURORA("aurora", "Aurora", 3, 0xD9A5FF);

	public final String id, label;
	public final int priority, color;

	SupporterTier(String id, String label, int priority, int color) {
		this.id = id;
		this.label = label;
		this.priority = priority;
		this.color = color;
	}

	/**
	 * Matches the stored id exactly and throws on anything else, which the ledger loader turns
	 * into an invalid-file error.
	 */
	public static SupporterTier parse(String id) {
		for (SupporterTier tier : values())
			if (tier.id.equals(id))
				return tier;
		throw new IllegalArgumentException("Rango desconocido: " + id);
	}
}
