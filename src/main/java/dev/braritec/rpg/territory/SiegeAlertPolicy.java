/*
 * Maps a change in damage to the single most severe alert stage newly crossed: breach, then 75%,
 * then 50%, then the first damage.
 */
package dev.braritec.rpg.territory;

public final class SiegeAlertPolicy {
	private SiegeAlertPolicy() {
	}

	public static Level transition(int previousDamage, int currentDamage, int requiredDamage, boolean destroyed) {
		if (destroyed) return Level.BREACHED;
		int previousPercent = percent(previousDamage, requiredDamage);
		int currentPercent = percent(currentDamage, requiredDamage);
		// The checks run from most to least severe, so a jump from 40% to 80% reports only
		// CRITICAL.
		if (previousPercent < 75 && currentPercent >= 75) return Level.CRITICAL;
		if (previousPercent < 50 && currentPercent >= 50) return Level.ESCALATED;
		if (previousDamage <= 0 && currentDamage > 0) return Level.STARTED;
		return Level.NONE;
	}

	private static int percent(int damage, int required) {
		// Integer percent clamped to 0..100, for example 7 of 14 gives 50. A required value of 0
		// or less always gives 0.
		return required <= 0 ? 0 : Math.max(0, Math.min(100, damage * 100 / required));
	}

	public enum Level { NONE, STARTED, ESCALATED, CRITICAL, BREACHED }
}
