/*
 * Pure helpers for squires. They decide which spawn reasons and rolls make one and hold the phase
 * bytes and durations that SquireCombatGoal uses. They also clamp stored disable time to 0–100
 * ticks.
 */
package dev.braritec.rpg.mobai.life;

/** Squire selection, timing and facing rules. */
public final class SquireRules {
	public static final int GUARD_TICKS = 24;
	public static final int WINDUP_TICKS = 8;
	public static final int RECOVERY_TICKS = 20;
	public static final int DISABLE_TICKS = 100;
	public static final byte IDLE = 0, GUARD = 1, WINDUP = 2, RECOVERY = 3;

	private SquireRules() {
	}

	public static boolean eligible(String reason) {
		return "NATURAL".equals(reason) || "PATROL".equals(reason) || "STRUCTURE".equals(reason);
	}

	public static boolean selected(String reason, int die, boolean captain, boolean mount) {
		return eligible(reason) && die == 0 && !captain && !mount;
	}

	public static int remaining(long until, long now) {
		// Example: until 150 and now 100 give 50; until 500 gives 100; a past deadline gives 0.
		return until <= now ? 0 : (int) Math.min(DISABLE_TICKS, until - now);
	}

	public static int restore(int saved) {
		return Math.clamp(saved, 0, DISABLE_TICKS);
	}

	public static boolean frontal(double alignment) {
		return Double.isFinite(alignment) && alignment > .5;
	}
}
