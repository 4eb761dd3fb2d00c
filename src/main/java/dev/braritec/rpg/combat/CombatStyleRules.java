/*
 * Pure parry and riposte arithmetic, used by combat code and by the status screen. parry turns how
 * long a player had been blocking, their energy and the incoming attack style into a ParryResult.
 * riposteMultiplier scales riposte damage by weapon style. Every value is a constant, so results
 * depend only on the arguments.
 */
package dev.braritec.rpg.combat;

/** Deterministic combat-style rules with no Minecraft dependencies. */
public final class CombatStyleRules {
    /**
     * Blocking for this many ticks or fewer makes a parry perfect and uses the cheaper cost.
     */
    public static final int PERFECT_PARRY_TICKS = 2;
    public static final int STANDARD_PARRY_TICKS = 5;
    public static final int PERFECT_PARRY_ENERGY = 8;
    public static final int STANDARD_PARRY_ENERGY = 12;
    public static final int RIPOSTE_DURATION_TICKS = 30;
    public static final float PVP_FLAIL_COMMIT_BONUS = 2.0F;

    public enum AttackStyle {
        BALANCED, BREAKER, IMPACT, MARKSMAN
    }

    public enum WeaponStyle {
        DUELIST, BREAKER, IMPACT, MARKSMAN, GUARDIAN, ADAPTABLE
    }

    /**
     * For insufficientEnergy and exhausted results, energyCost still reports the cost that would
     * have applied, and succeeded stays false.
     */
    public record ParryResult(
            boolean succeeded,
            boolean perfect,
            boolean insufficientEnergy,
            int energyCost,
            boolean exhausted
    ) {
        private static ParryResult missed() {
            return new ParryResult(false, false, false, 0, false);
        }

        private static ParryResult noEnergy(int cost) {
            return new ParryResult(false, false, true, cost, false);
        }

        private static ParryResult success(boolean perfect, int cost) {
            return new ParryResult(true, perfect, false, cost, false);
        }
    }

    private CombatStyleRules() {}

    /**
     * Same as the four-argument form with exhausted set to false.
     */
    public static ParryResult parry(
            int blockingTicks,
            int availableEnergy,
            AttackStyle incomingStyle
    ) {
        return parry(blockingTicks, availableEnergy, false, incomingStyle);
    }

    public static ParryResult parry(
            int blockingTicks,
            int availableEnergy,
            boolean exhausted,
            AttackStyle incomingStyle
    ) {
        if (blockingTicks < 0 || availableEnergy < 0 || incomingStyle == null) {
            throw new IllegalArgumentException("Invalid parry query");
        }

        // Faster attack styles shrink the window, and BALANCED uses the standard five ticks.
        // Against BREAKER the window equals the perfect limit, so every parry of it is perfect.
        int window = switch (incomingStyle) {
            case BREAKER -> 2;
            case IMPACT -> 3;
            case MARKSMAN -> 4;
            default -> STANDARD_PARRY_TICKS;
        };

        if (blockingTicks > window) {
            return ParryResult.missed();
        }

        boolean perfect = blockingTicks <= PERFECT_PARRY_TICKS;
        int cost = perfect ? PERFECT_PARRY_ENERGY : STANDARD_PARRY_ENERGY;
        // Exhaustion is checked after the window, so a missed parry is reported as missed rather
        // than exhausted.
        if (exhausted) {
            return new ParryResult(false, false, false, cost, true);
        }
        // Example: 4 ticks against BALANCED with 10 energy is inside the window but not perfect,
        // and cost 12 exceeds 10, giving noEnergy(12).
        if (availableEnergy < cost) {
            return ParryResult.noEnergy(cost);
        }

        return ParryResult.success(perfect, cost);
    }

    /** Riposte damage multiplier by weapon style, smaller in PvP. */
    public static float riposteMultiplier(WeaponStyle style, boolean pvp) {
        if (style == null) {
            throw new IllegalArgumentException("Missing weapon style");
        }
        return switch (style) {
            case DUELIST -> pvp ? 1.10F : 1.25F;
            case BREAKER -> pvp ? 1.05F : 1.12F;
            case IMPACT -> pvp ? 1.03F : 1.08F;
            // MARKSMAN, GUARDIAN and ADAPTABLE get no bonus in either mode.
            default -> 1.00F;
        };
    }
}
