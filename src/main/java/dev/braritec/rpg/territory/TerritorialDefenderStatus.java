/*
 * Display statuses of a defender, each with a translation key. byId maps an ordinal back to a
 * status, so the declaration order defines what a numeric id means, and out-of-range ids throw.
 */
package dev.braritec.rpg.territory;

public enum TerritorialDefenderStatus {
	/**
	 * Only FIGHTING, RETURNING and WITHOUT_POST are counted separately in a roster summary; every
	 * other status counts as guarding.
	 */
	GUARDING("territorial_defender.braritec_rpg.status.guarding"),
	FIGHTING("territorial_defender.braritec_rpg.status.fighting"),
	RETURNING("territorial_defender.braritec_rpg.status.returning"),
	WITHOUT_POST("territorial_defender.braritec_rpg.status.without_post"),
	FOLLOWING("territorial_defender.braritec_rpg.status.following"),
	WAITING("territorial_defender.braritec_rpg.status.waiting"),
	PATROLLING("territorial_defender.braritec_rpg.status.patrolling"),
	STUCK("territorial_defender.braritec_rpg.status.stuck");

	private final String translationKey;

	TerritorialDefenderStatus(String translationKey) {
		this.translationKey = translationKey;
	}

	public String translationKey() {
		return translationKey;
	}

	public static TerritorialDefenderStatus byId(int id) {
		if (id < 0 || id >= values().length) {
			throw new IllegalArgumentException("invalid defender status");
		}
		return values()[id];
	}
}
