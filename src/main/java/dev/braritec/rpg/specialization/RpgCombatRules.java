/*
 * Turns attacker and victim specializations into a single damage multiplier without touching game
 * state, so callers must supply the PvP flag, the attack kind and the count of distinct nearby
 * team paths. Bonuses add to a base of 1, and the sage victim reduction then multiplies that sum.
 * Every PvP value is smaller than its PvE counterpart.
 */
package dev.braritec.rpg.specialization;

/**
 * Pure combat modifiers: specialization bonuses, team diversity bonus
 * and sage resilience.
 */
public final class RpgCombatRules {
    public static final double PVE_OFFENSIVE_SPECIALIZATION_BONUS = 0.08D;
    public static final double PVP_OFFENSIVE_SPECIALIZATION_BONUS = 0.03D;
    public static final double PVE_SAGE_RESONANCE_BONUS = 0.06D;
    public static final double PVP_SAGE_RESONANCE_BONUS = 0.02D;
    public static final double PVE_SAGE_DAMAGE_REDUCTION = 0.04D;
    public static final double PVP_SAGE_DAMAGE_REDUCTION = 0.015D;
    /** Each nearby different specialist adds a small bonus, capped at two paths. */
    public static final double PVE_TEAM_DIVERSITY_BONUS_PER_PATH = 0.02D;
    public static final double PVP_TEAM_DIVERSITY_BONUS_PER_PATH = 0.005D;
    public static final int MAX_TEAM_DIVERSITY_PATHS = 2;
    /**
     * Radius in blocks; callers square it and compare squared distances against it.
     */
    public static final double TEAM_SYNERGY_RADIUS = 24.0D;

    private RpgCombatRules() {
    }

    public static float modifyDamage(
            float baseDamage,
            boolean pvp,
            RpgSpecialization attacker,
            boolean projectile,
            RpgSpecialization victim,
            int nearbyDifferentTeamPaths) {
        // Maps the boolean to MELEE or PHYSICAL_PROJECTILE, so this overload can never grant the
        // sage resonance bonus.
        return modifyDamage(baseDamage, pvp, attacker,
                projectile ? AttackKind.PHYSICAL_PROJECTILE : AttackKind.MELEE,
                victim, nearbyDifferentTeamPaths);
    }

    public static float modifyDamage(
            float baseDamage,
            boolean pvp,
            RpgSpecialization attacker,
            AttackKind attackKind,
            RpgSpecialization victim,
            int nearbyDifferentTeamPaths) {
        // NaN, infinite, zero and negative amounts are returned unchanged, so heals or cancelled
        // hits are never scaled.
        if (!Float.isFinite(baseDamage) || baseDamage <= 0.0F) {
            return baseDamage;
        }
        double multiplier = 1.0D;
        boolean offensiveMatch = (attacker == RpgSpecialization.VANGUARD
                        && attackKind == AttackKind.MELEE)
                || (attacker == RpgSpecialization.RANGER
                        && attackKind == AttackKind.PHYSICAL_PROJECTILE);
        if (offensiveMatch) {
            multiplier += pvp
                    ? PVP_OFFENSIVE_SPECIALIZATION_BONUS
                    : PVE_OFFENSIVE_SPECIALIZATION_BONUS;
        }
        if (attacker == RpgSpecialization.SAGE && attackKind == AttackKind.RESONANCE) {
            multiplier += pvp ? PVP_SAGE_RESONANCE_BONUS : PVE_SAGE_RESONANCE_BONUS;
        }
        // Negative counts become 0 and counts above 2 become 2, so the diversity bonus is at most
        // 0.04 in PvE and 0.01 in PvP.
        int diversity = Math.clamp(nearbyDifferentTeamPaths, 0, MAX_TEAM_DIVERSITY_PATHS);
        multiplier += diversity * (pvp ? PVP_TEAM_DIVERSITY_BONUS_PER_PATH : PVE_TEAM_DIVERSITY_BONUS_PER_PATH);
        // Worked example: a PvE ranger projectile with two diverse paths gives 1 + 0.08 + 0.04 =
        // 1.12, and against a sage 1.12 × 0.96 = 1.0752, so 10 damage becomes about 10.75.
        if (victim == RpgSpecialization.SAGE) {
            multiplier *= 1.0D - (pvp ? PVP_SAGE_DAMAGE_REDUCTION : PVE_SAGE_DAMAGE_REDUCTION);
        }
        return (float) Math.max(0.0D, baseDamage * multiplier);
    }

    public enum AttackKind {
        MELEE,
        PHYSICAL_PROJECTILE,
        RESONANCE
    }
}
