/*
 * Holds the fixed numbers for creature cargo, processing and recovery, plus small pure checks for
 * variant selection, facing, projectile danger and coral cell keys.
 */
package dev.braritec.rpg.creature;

/** Shared pure rules. */
public final class CreatureRules {
    public static final int CARGO_SLOTS = 4;
    public static final int CARGO_STACK_LIMIT = 16;

    public static final int CORAL_RECOVERY = 6000;
    public static final int WEB_PROCESS = 1200;
    public static final int LOG_PROCESS = 200;
    public static final int COMPOST_PROCESS = 1200;
    public static final int MOLT_INTERVAL = 24000;

    public static final int WARNING = 20;
    public static final int RECOVERY = 30;

    private CreatureRules() {
    }

    /**
     * Clamps ticks into the range 0 to maximum. With a maximum of 200, -5 gives 0 and 300 gives
     * 200.
     */
    public static int restoredDelay(int ticks, int maximum) {
        return Math.max(0, Math.min(maximum, ticks));
    }

    public static boolean eligibleVariantOrigin(String origin) {
        return "NATURAL".equals(origin) || "STRUCTURE".equals(origin) || "CHUNK_GENERATION".equals(origin);
    }

    /**
     * The roll must be exactly zero, and the origin must be one of the listed strings.
     */
    public static boolean selected(String origin, int roll, boolean named, boolean passenger) {
        return eligibleVariantOrigin(origin) && roll == 0 && !named && !passenger;
    }

    /**
     * NaN or infinite dot products are rejected. For unit vectors, a dot of at least 0.5 means
     * within 60 degrees.
     */
    public static boolean frontal(double dot) {
        return Double.isFinite(dot) && dot >= 0.5;
    }

    /**
     * Squared distance 64 limits the check to projectiles within 8 blocks.
     */
    public static boolean projectileThreat(double approachingDot, double distanceSquared) {
        return approachingDot > 0.2 && distanceSquared <= 64.0;
    }

    /**
     * floorDiv makes negative coordinates fall into the cell below zero. For example, (5, 70, -3)
     * gives "0:4:-1", where truncating division would have put -3 in cell 0.
     */
    public static String coralCell(int x, int y, int z) {
        return Math.floorDiv(x, 16) + ":" + Math.floorDiv(y, 16) + ":" + Math.floorDiv(z, 16);
    }
}
