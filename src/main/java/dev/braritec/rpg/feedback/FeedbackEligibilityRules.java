/*
 * Pure checks for whether a sampled slice of play counts toward feedback eligibility. At 20 ticks
 * per second 72,000 ticks make an hour, so unlocking takes 1,440,000 ticks.
 */
package dev.braritec.rpg.feedback;

import net.minecraft.world.level.GameType;

public final class FeedbackEligibilityRules {
    public static final int REQUIRED_ACTIVE_HOURS = 20;
    public static final long REQUIRED_ACTIVE_TICKS = REQUIRED_ACTIVE_HOURS * 72_000L;
    public static final int SAMPLE_INTERVAL_TICKS = 100;
    public static final long AFK_TIMEOUT_MILLIS = 120_000L;

    private FeedbackEligibilityRules() {
    }

    public static boolean countsSlice(
            GameType gameType,
            boolean alive,
            boolean activityObserved,
            long nowMillis,
            long lastActionMillis) {
        if (!alive || !activityObserved || !eligibleGameType(gameType)) {
            return false;
        }
        // A last action later than now never counts; exactly 120,000 ms since the last action
        // still counts, 120,001 does not.
        if (nowMillis < 0L || lastActionMillis < 0L || lastActionMillis > nowMillis) {
            return false;
        }
        return nowMillis - lastActionMillis <= AFK_TIMEOUT_MILLIS;
    }

    public static boolean eligibleGameType(GameType gameType) {
        return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
    }

    public static boolean requiresExperiencedPlayer(PlayerSubmissionKind kind) {
        // Only bug reports skip the requirement; a null kind still requires it.
        return kind != PlayerSubmissionKind.BUG_REPORT;
    }
}
