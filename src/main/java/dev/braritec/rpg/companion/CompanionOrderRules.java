/*
 * Pure rules for companion orders: which modes need a stored home, whether a companion can be
 * recalled, and the roaming offset around home for patrol and wander modes. It holds no state, so
 * callers pass in entity facts as plain values.
 */
package dev.braritec.rpg.companion;

public final class CompanionOrderRules {
    public static final int MAX_RECALL = 32;
    public static final double RECALL_RANGE = 64;
    public static final int PATROL_RADIUS = 6;
    public static final int WANDER_RADIUS = 10;

    private CompanionOrderRules() {
    }

    public static boolean requiresHome(CompanionMode mode) {
        return mode == CompanionMode.DEFENDER
                || mode == CompanionMode.PATROL
                || mode == CompanionMode.RETREAT
                || mode == CompanionMode.WANDER;
    }

    /**
     * NaN and infinite distances are rejected before the comparison. The limit is squared (64 * 64
     * = 4096), so callers pass a squared distance and no square root is needed.
     */
    public static boolean recallEligible(
            boolean owned,
            boolean alive,
            boolean loaded,
            double distanceSquared
    ) {
        return owned
                && alive
                && loaded
                && Double.isFinite(distanceSquared)
                && distanceSquared <= RECALL_RANGE * RECALL_RANGE;
    }

    public static Offset offset(CompanionMode mode, int phase) {
        if (mode != CompanionMode.PATROL && mode != CompanionMode.WANDER) {
            throw new IllegalArgumentException("Mode has no roaming offset");
        }

        int radius = mode == CompanionMode.PATROL ? PATROL_RADIUS : WANDER_RADIUS;
        // floorMod keeps negative phases in 0..7, so phase -1 maps to index 7, giving (radius,
        // -radius). The eight entries walk the corners and edge midpoints of a square in order.
        // For PATROL, phase 1 gives (6, 6) and phase 8 wraps back to (6, 0).
        int index = Math.floorMod(phase, 8);
        int[] dx = {radius, radius, 0, -radius, -radius, -radius, 0, radius};
        int[] dz = {0, radius, radius, radius, 0, -radius, -radius, -radius};
        return new Offset(dx[index], dz[index]);
    }

    public record Offset(int x, int z) {
    }
}
