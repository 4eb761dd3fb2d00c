/*
 * Holds the stateless thresholds and decisions behind AntiCheeseCounterGoal: which mob ids
 * qualify, when pressure is active, when navigation counts as blocked, and which counter fits a
 * distance. Times are in game ticks. Distances are squared so they compare directly with
 * distanceToSqr.
 */
package dev.braritec.rpg.mobai;

/** Pure thresholds and eligibility for non-griefing counters to pillar cheese. */
public final class AntiCheeseRules {
    /**
     * 50 ticks is 2.5 seconds at the standard 20 ticks per second.
     */
    public static final int PRESSURE_TICKS = 50;
    public static final int WARNING_TICK = 30;
    public static final int MELEE_COOLDOWN_TICKS = 40;
    public static final int POTION_COOLDOWN_TICKS = 240;
    public static final int TARGET_VOLLEY_SPACING_TICKS = 80;
    /**
     * 2.25 blocks squared is 5.0625, so pressure needs the target at least that far away.
     */
    public static final double MIN_DISTANCE_SQUARED = 2.25D * 2.25D;
    /**
     * 3.5 blocks squared is 12.25, the largest squared distance that picks melee.
     */
    public static final double RECIPROCAL_REACH_SQUARED = 3.5D * 3.5D;
    /**
     * 10 blocks squared is 100, the outer limit for both pressure and counters.
     */
    public static final double MAX_DISTANCE_SQUARED = 10.0D * 10.0D;

    private AntiCheeseRules() {
    }

    /**
     * Ignores the namespace, so any id whose path is one of these four names matches. A null id
     * matches nothing.
     */
    public static boolean supports(String entityId) {
        String path = path(entityId);
        return path.equals("zombie")
                || path.equals("husk")
                || path.equals("drowned")
                || path.equals("zombie_villager");
    }

    public static boolean activePressure(
            boolean alive, boolean validTarget, boolean recentlyHitByTarget,
            boolean visible, boolean blocked, boolean noAi, boolean passenger,
            boolean vehicle, boolean leashed, double distanceSquared
    ) {
        // Every condition must hold. A NaN or infinite distance is rejected before the range
        // checks.
        return alive && validTarget && recentlyHitByTarget && visible && blocked
                && !noAi && !passenger && !vehicle && !leashed
                && Double.isFinite(distanceSquared)
                && distanceSquared >= MIN_DISTANCE_SQUARED
                && distanceSquared <= MAX_DISTANCE_SQUARED;
    }

    public static Counter counterFor(double distanceSquared) {
        if (!Double.isFinite(distanceSquared) || distanceSquared > MAX_DISTANCE_SQUARED) {
            return Counter.NONE;
        }
        return distanceSquared <= RECIPROCAL_REACH_SQUARED ? Counter.RECIPROCAL_MELEE : Counter.WEAK_POTION;
    }

    /**
     * Blocked when navigation is stuck, has no path, has a path that cannot reach, or has a
     * non-finite distance. A reachable path counts as blocked only if navigation has stopped more
     * than 2 blocks short. For example, stopped at 3 is blocked and stopped at 1.5 is not.
     */
    public static boolean navigationBlocked(
            boolean stuck, boolean inProgress, boolean hasPath,
            boolean canReach, double distanceToTarget
    ) {
        if (stuck || !hasPath || !canReach || !Double.isFinite(distanceToTarget)) {
            return true;
        }
        return !inProgress && distanceToTarget > 2.0D;
    }

    /**
     * Strips the namespace before the first colon, so "minecraft:husk" becomes "husk". Null
     * becomes an empty string.
     */
    private static String path(String id) {
        if (id == null) {
            return "";
        }
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }

    public enum Counter {
        NONE,
        RECIPROCAL_MELEE,
        WEAK_POTION
    }
}
