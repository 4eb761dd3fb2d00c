/*
 * Holds the tuning constants and pure predicates that the goal feeds with mob, target and world
 * facts. None of these methods read game state, so each result depends only on its arguments.
 */
package dev.braritec.rpg.enemy.pillar;

/// Deterministic gates for the temporary melee scaffold. Runtime code supplies
/// facts; these methods decide whether a reason is enough to build.
public final class MeleePillarRules {
    public static final int PATH_CHECK_INTERVAL_TICKS = 10;
    public static final int REQUIRED_FAILED_PATH_CHECKS = 3;
    public static final int MAX_BLOCKS_PER_LOADED_MOB = 12;
    public static final int MAX_ACTIVE_SCAFFOLDS_NEARBY = 32;
    public static final int SCAFFOLD_SCAN_HORIZONTAL_RADIUS = 4;
    public static final int SCAFFOLD_SCAN_VERTICAL_RADIUS = 16;
    public static final int SUCCESS_COOLDOWN_TICKS = 10;
    public static final int FAILED_ATTEMPT_COOLDOWN_TICKS = 40;
    public static final int SCAFFOLD_TTL_TICKS = 60 * 60;
    public static final int CENTER_TIMEOUT_TICKS = 30;
    public static final int JUMP_TIMEOUT_TICKS = 20;
    public static final int LAND_TIMEOUT_TICKS = 30;
    public static final double MIN_TARGET_HEIGHT_DELTA = 1.5D;
    /**
     * Equals 2.25, the square of 1.5 blocks, so callers compare squared horizontal distance and
     * skip a square root.
     */
    public static final double MAX_HORIZONTAL_DISTANCE_SQUARED = 1.5D * 1.5D;
    public static final double MAX_PATH_END_DISTANCE = 1.75D;
    public static final double CENTER_TOLERANCE = 0.18D;
    public static final double PLACEMENT_EPSILON = 0.001D;
    /// A 0.6-block mob can be perfectly centered on a column and fit in the
    /// same 1x1 cube. Larger mobs are excluded without runtime branching.
    public static final float MAX_SINGLE_COLUMN_WIDTH = 0.95F;

    private MeleePillarRules() {}

    /**
     * Every fact must favour pillaring, and any single failing one rejects. The goal passes
     * isPassenger as rootedPassenger and isVehicle as hasPassengers. A mob 0.6 wide passes the
     * width test, while one 1.0 wide fails.
     */
    static boolean runtimeContextEligible(boolean supportedType, boolean currentMeleeMode,
            boolean groundNavigation, boolean noAi, boolean leashed, boolean rootedPassenger,
            boolean hasPassengers,
            boolean mountedFormationAttached, boolean inLiquid,
            boolean mobGriefingEnabled, float width) {
        return supportedType && currentMeleeMode && groundNavigation
                && !noAi && !leashed && !rootedPassenger
                && !hasPassengers
                && !mountedFormationAttached && !inLiquid && mobGriefingEnabled
                && width <= MAX_SINGLE_COLUMN_WIDTH;
    }

    /**
     * Tests the distance to the block centre. For targetX 10, actualX must lie between 10.32 and
     * 10.68.
     */
    static boolean centered(double actualX, double actualZ, int targetX, int targetZ) {
        return Math.abs(actualX - (targetX + 0.5D)) <= CENTER_TOLERANCE
                && Math.abs(actualZ - (targetZ + 0.5D)) <= CENTER_TOLERANCE;
    }

    /**
     * With feet at 64 and the target at 65.5 offset by (1, 1), the height gap of 1.5 passes and
     * the squared distance of 2 is within 2.25. An offset of (1.2, 1) gives 2.44 and fails.
     */
    static boolean targetGeometryEligible(double mobX, double mobMinY, double mobZ,
            double targetX, double targetMinY, double targetZ) {
        double deltaX = targetX - mobX;
        double deltaZ = targetZ - mobZ;
        return targetMinY - mobMinY >= MIN_TARGET_HEIGHT_DELTA
                && deltaX * deltaX + deltaZ * deltaZ <= MAX_HORIZONTAL_DISTANCE_SQUARED;
    }

    /**
     * A stuck navigator always counts as blocked, and a running path aimed at the player never
     * does. Otherwise it counts as blocked when there is no path, when the path ends elsewhere, or
     * when it cannot reach and ends more than 1.75 blocks away. The goal passes infinity as the
     * distance when there is no path.
     */
    static boolean navigationBlocked(boolean stuck, boolean inProgress, boolean hasPath,
            boolean pathTargetsPlayer, boolean pathReachesTarget, double distanceToTarget) {
        if (stuck) return true;
        if (hasPath && pathTargetsPlayer && inProgress) return false;
        return !hasPath || !pathTargetsPlayer || (!pathReachesTarget && distanceToTarget > MAX_PATH_END_DISTANCE);
    }

    /**
     * A count of 31 still leaves room, while 32 or a negative count does not.
     */
    static boolean activeScaffoldCapacityAvailable(int activeScaffoldsScanned) {
        return activeScaffoldsScanned >= 0 && activeScaffoldsScanned < MAX_ACTIVE_SCAFFOLDS_NEARBY;
    }

    /**
     * The epsilon means feet at exactly 65.0 over a block at 64 do not yet count as clear.
     */
    static boolean clearedPlacementCube(double mobMinY, int targetY) {
        return mobMinY > targetY + 1.0D + PLACEMENT_EPSILON;
    }

    /**
     * All nine checks must hold. The argument order matches the call in worldPlacementChecks.
     */
    static boolean placementChecksPass(boolean loaded, boolean insideBuildHeight, boolean insideBorder,
            boolean emptyBlock, boolean emptyFluid, boolean stableSupport,
            boolean verticalClearance, boolean entityCollisionClear, boolean territoryAllowsPlacement) {
        return loaded && insideBuildHeight && insideBorder && emptyBlock && emptyFluid
                && stableSupport && verticalClearance && entityCollisionClear && territoryAllowsPlacement;
    }
}
