/*
 * Pure rules for mob proper names: the MMR threshold, which rating counts, a deterministic seed
 * per mob UUID, name selection, nickname comparison and a squared-distance render check.
 */
package dev.braritec.rpg.identity;

import dev.braritec.rpg.enemy.EnemyIdentityGenerator;

import java.util.UUID;

public final class MobMmrNameRules {
    public static final int CONFIRMED_NAME_THRESHOLD = 2_000;
    public static final double DEFAULT_RENDER_DISTANCE = 32.0D;
    public static final double DEFAULT_RENDER_DISTANCE_SQUARED =
            DEFAULT_RENDER_DISTANCE * DEFAULT_RENDER_DISTANCE;

    private static final long NAME_SEED_SALT = 0x4D4D525F4E414D45L;

    private MobMmrNameRules() {
    }

    public static boolean qualifies(int individualMmr) {
        return individualMmr >= CONFIRMED_NAME_THRESHOLD;
    }

    /**
     * Precedence is competitive, then frozen, then evaluated. Example: (null, 1800, 2500) yields
     * 1800, which does not qualify.
     */
    public static int effectiveMmr(Integer competitiveMmr, Integer frozenIndividualThreat,
                                    int evaluatedIndividualThreat) {
        return competitiveMmr != null ? competitiveMmr
                : frozenIndividualThreat == null ? evaluatedIndividualThreat : frozenIndividualThreat;
    }

    /**
     * A competitive rating counts only for neutral types, so (false, 3000, null, 2100) yields
     * 2100.
     */
    public static int effectiveMmr(boolean neutralType, Integer neutralCompetitiveMmr,
                                    Integer frozenIndividualThreat, int evaluatedIndividualThreat) {
        return effectiveMmr(
                neutralType ? neutralCompetitiveMmr : null,
                frozenIndividualThreat,
                evaluatedIndividualThreat
        );
    }

    /**
     * The same UUID always yields the same seed, so a mob's seed stays stable across loads.
     */
    public static long generationSeed(UUID entityId) {
        if (entityId == null) {
            throw new IllegalArgumentException("Mob UUID cannot be null");
        }
        // Mixes both UUID halves with the salt, then applies a 64-bit avalanche finalizer.
        long value = entityId.getMostSignificantBits()
                ^ Long.rotateLeft(entityId.getLeastSignificantBits(), 23)
                ^ NAME_SEED_SALT;
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * A null or blank name falls back to a seed-based one; a non-blank name must pass
     * MobMmrIdentity.validName or this throws.
     */
    public static String generatedName(String existingProceduralName, long generationSeed) {
        if (existingProceduralName == null || existingProceduralName.isBlank()) {
            return EnemyIdentityGenerator.name(generationSeed);
        }
        if (!MobMmrIdentity.validName(existingProceduralName)) {
            throw new IllegalArgumentException("Existing procedural name is not safe");
        }
        return existingProceduralName;
    }

    /**
     * True only when both names are non-blank and differ; equal names or a missing one give false.
     */
    public static boolean distinctManualNickname(String properName, String customName) {
        return properName != null && !properName.isBlank()
                && customName != null && !customName.isBlank()
                && !properName.equals(customName);
    }

    /**
     * Compares against 32 squared, 1024: 900 (30 blocks) passes, 1089 (33 blocks) fails, and NaN,
     * infinities or negatives are rejected.
     */
    public static boolean isWithinRenderDistance(double distanceSquared) {
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0D
                && distanceSquared <= DEFAULT_RENDER_DISTANCE_SQUARED;
    }
}
