/*
 * Turns one observer-versus-player snapshot into hearing and sight signals, a suspicion gain rate,
 * and an instant-detection flag. advance then applies that Sample over a tick interval, and stage
 * maps the resulting suspicion onto an awareness level. These are pure functions: all tuning comes
 * from the passed StealthBalance, and no state is kept between calls.
 */
package dev.braritec.rpg.stealth;

import dev.braritec.rpg.config.RpgServerConfig;

public final class StealthPerceptionRules {
    public record Input(
            double distance,
            boolean lineOfSight,
            boolean moving,
            boolean crouching,
            boolean sprinting,
            boolean swimming,
            boolean invisible,
            int lightLevel,
            double armorNoise,
            double actionNoise,
            StealthSurface surface,
            int agilityPoints,
            int awarenessRank
    ) {
        /**
         * This rejects NaN, infinite and out-of-range values up front, so the formulas below never
         * see light outside 0–15 or an awareness rank above 4.
         */
        public Input {
            if (!Double.isFinite(distance) || distance < 0.0D || lightLevel < 0 || lightLevel > 15
                    || !Double.isFinite(armorNoise) || armorNoise < 0.0D || armorNoise > 1.0D
                    || !Double.isFinite(actionNoise) || actionNoise < 0.0D || actionNoise > 2.0D
                    || surface == null || agilityPoints < 0 || awarenessRank < 0 || awarenessRank > 4) {
                throw new IllegalArgumentException("Invalid stealth perception input");
            }
        }
    }

    public record Sample(
            double visibility,
            double noise,
            double visualSignal,
            double auditorySignal,
            double gainPerSecond,
            double decayPerSecond,
            double hearingRange,
            double visualRange,
            boolean immediateDetection
    ) {
    }

    private StealthPerceptionRules() {
    }

    public static Sample sample(Input input, RpgServerConfig.StealthBalance balance) {
        if (input == null || balance == null) {
            throw new IllegalArgumentException("Stealth input and balance are required");
        }

        // Each agility point removes 1.5% of both noise and visibility, capped at 30% from 20
        // points on; for example, 10 points give 0.85.
        double agilityMultiplier = 1.0D - Math.min(0.30D, input.agilityPoints() * 0.015D);
        // The order sets priority: sprinting beats swimming, which beats crouching, and standing
        // still makes no movement noise at all.
        double movementNoise = !input.moving() ? 0.0D
                : input.sprinting() ? 0.78D
                : input.swimming() ? 0.20D
                : input.crouching() ? 0.09D
                : 0.30D;
        // Armor counts in full only while moving; standing still, only 8% of it is added.
        double armorContribution = input.moving() ? input.armorNoise() : input.armorNoise() * 0.08D;
        double noise = clamp((movementNoise + armorContribution + input.actionNoise())
                * input.surface().noiseMultiplier() * agilityMultiplier, 0.0D, 1.5D);
        // The range grows from 0.35× the base when silent to 1.2× at noise 1 or above, plus 8% per
        // awareness rank. For example, a base of 16 with noise 0.5 and rank 2 gives 16 × 0.775 ×
        // 1.16 = 14.384.
        double hearingRange = balance.baseHearingRange()
                * (0.35D + Math.min(1.0D, noise) * 0.85D)
                * (1.0D + input.awarenessRank() * 0.08D);
        // The signal falls linearly to zero at the hearing range. Checking distance >=
        // hearingRange first also keeps a zero range from dividing by zero.
        double auditorySignal = input.distance() >= hearingRange || noise <= 0.0D
                ? 0.0D : noise * (1.0D - input.distance() / hearingRange);

        double light = clamp(input.lightLevel() / 15.0D, 0.0D, 1.0D);
        // Before movement, visibility runs from 0.10 in darkness to 0.75 in full light. Light 15
        // while walking and crouching gives (0.75 + 0.12) × 0.55 = 0.4785.
        double visibility = 0.10D + light * 0.65D;
        if (input.moving()) {
            visibility += input.sprinting() ? 0.25D : 0.12D;
        }
        if (input.crouching()) {
            visibility *= 0.55D;
        }
        if (input.invisible()) {
            visibility *= 0.22D;
        }
        visibility *= agilityMultiplier;
        double visualRange = balance.baseVisualRange() * (1.0D + input.awarenessRank() * 0.10D);
        // Sight uses the same linear falloff as hearing but needs line of sight.
        double visualSignal = input.lineOfSight() && !(input.distance() >= visualRange)
                ? visibility * (1.0D - input.distance() / visualRange) : 0.0D;
        double awarenessMultiplier = 1.0D + input.awarenessRank() * 0.12D;
        // Only the stronger sense counts, with hearing weighted 85 and sight 65 per unit of
        // signal, plus 12% per awareness rank.
        double gainPerSecond = Math.max(visualSignal * 65.0D, auditorySignal * 85.0D) * awarenessMultiplier;
        boolean immediateDetection = input.distance() <= 2.25D && input.lineOfSight() && !input.invisible();
        // For instant detection, the gain is 20 × the threshold per second, enough to fill the
        // meter within one tick.
        return new Sample(visibility, noise, visualSignal, auditorySignal, immediateDetection
                ? balance.detectionThreshold() * 20.0D : gainPerSecond, balance.decayPerSecond(),
                hearingRange, visualRange, immediateDetection);
    }

    /**
     * The interval is turned into seconds at 20 ticks each. For example, a gain of 30 and a decay
     * of 10 over 10 ticks adds 10, and the result is clamped to zero through the detection
     * threshold.
     */
    public static double advance(double suspicion, Sample sample, int intervalTicks,
            RpgServerConfig.StealthBalance balance) {
        if (!Double.isFinite(suspicion) || suspicion < 0.0D || sample == null
                || balance == null || intervalTicks < 1) {
            throw new IllegalArgumentException("Invalid stealth step");
        }
        if (sample.immediateDetection()) {
            return balance.detectionThreshold();
        }
        double netPerSecond = sample.gainPerSecond() - sample.decayPerSecond();
        double next = suspicion + netPerSecond * intervalTicks / 20.0D;
        return clamp(next, 0.0D, balance.detectionThreshold());
    }

    /**
     * Thresholds are checked from highest to lowest, so a value past several of them gets the
     * highest stage.
     */
    public static StealthAwareness stage(double suspicion, RpgServerConfig.StealthBalance balance) {
        if (suspicion >= balance.detectionThreshold()) {
            return StealthAwareness.DETECTED;
        }
        if (suspicion >= balance.investigationThreshold()) {
            return StealthAwareness.INVESTIGATING;
        }
        if (suspicion >= balance.suspicionThreshold()) {
            return StealthAwareness.SUSPICIOUS;
        }
        return StealthAwareness.UNAWARE;
    }

    /**
     * The rank is clamped to 0–4, and each rank takes 4 points off the bonus, with a floor of
     * 1.15. For example, a 30% bonus at rank 4 gives 1.14, which rises to 1.15.
     */
    public static float ambushMultiplier(int awarenessRank, RpgServerConfig.StealthBalance balance) {
        int boundedRank = Math.max(0, Math.min(4, awarenessRank));
        return (float) Math.max(1.15D, 1.0D + balance.ambushBonusPercent() / 100.0D - boundedRank * 0.04D);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
