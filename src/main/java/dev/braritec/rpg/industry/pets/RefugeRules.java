/*
 * Holds the refuge limits and pure checks: a cap of 16 pets, recovery and recharge times in
 * milliseconds, and tests for deadlines and for matching an entity to its record.
 */
package dev.braritec.rpg.industry.pets;

public final class RefugeRules {
    public static final int MAX_PETS = 16;
    public static final long RECOVERY_MILLIS = 10L * 60_000L;
    public static final long RECHARGE_MILLIS = 30L * 60_000L;
    /**
     * A deadline of zero or less counts as unset and never ready.
     */
    public static boolean ready(long now, long deadline) { return deadline > 0 && now >= deadline; }
    public static boolean matching(long entityEpoch, long recordEpoch, String state) {
        return entityEpoch == recordEpoch && (state.equals("ALIVE") || state.equals("RETURNING"));
    }
    private RefugeRules() {}
}
