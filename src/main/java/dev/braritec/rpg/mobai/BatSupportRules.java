/*
 * Pure helpers for bat support: picking an effect affinity from a hash, deciding whether a hostile
 * can receive support, and clamping how many recipients to use. Entity ids are compared by path
 * only, ignoring the namespace.
 */
package dev.braritec.rpg.mobai;

/** Pure eligibility and bounded fan-out rules for friendly bat support. */
public final class BatSupportRules {
    private BatSupportRules() {
    }

    public static Affinity affinity(long stableHash) {
        // floorMod keeps the index in range even for negative hashes. With 4 affinities, -5 maps
        // to 3, which is REGENERATION.
        return Affinity.values()[Math.floorMod(stableHash, Affinity.values().length)];
    }

    public static boolean canSupport(
            boolean batAlive, boolean hostileAlive, boolean hostileRemoved, String hostileId
    ) {
        return batAlive && hostileAlive && !hostileRemoved && !excludedBoss(hostileId);
    }

    public static int boundedRecipients(int available, int configuredMaximum) {
        // Both inputs are floored at 0 before taking the smaller one. For example, (7, 3) gives 3
        // and (-2, 5) gives 0.
        return Math.min(Math.max(0, available), Math.max(0, configuredMaximum));
    }

    public static boolean excludedBoss(String entityId) {
        String path = path(entityId);
        return path.equals("warden") || path.equals("wither") || path.equals("ender_dragon");
    }

    private static String path(String id) {
        if (id == null) {
            return "";
        }
        int separator = id.indexOf(':');
        return separator < 0 ? id : id.substring(separator + 1);
    }

    /**
     * The order is significant, because affinity indexes into values().
     */
    public enum Affinity {
        SPEED,
        STRENGTH,
        RESISTANCE,
        REGENERATION
    }
}
