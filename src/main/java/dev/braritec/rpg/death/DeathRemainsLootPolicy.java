/*
 * Holds a stateless access check; times are wall-clock milliseconds, like the fields of
 * DeathRemains.
 */
package dev.braritec.rpg.death;

import java.util.UUID;

/**
 * Permission predicate for access to death remains.
 */
public final class DeathRemainsLootPolicy {
    /**
     * Ten minutes: 10 × 60 × 1000 = 600000 ms.
     */
    public static final long DEFAULT_PUBLIC_DELAY_MILLIS = 10L * 60L * 1_000L;

    private DeathRemainsLootPolicy() {}

    /**
     * Returns whether an actor may access a remains record. Owners and allies always may. Others need
     * PvP enabled and no novice protection; then the PvP killer may at once and anyone else after the
     * public delay.
     */
    public static boolean allows(UUID actor, UUID owner, boolean allied, UUID pvpKiller,
            boolean noviceProtected, boolean pvpEnabled, long createdAtMillis, long nowMillis) {
        // actor must be non-null; pvpKiller may be null because it is only passed to equals.
        if (actor.equals(owner) || allied) return true;
        if (noviceProtected || !pvpEnabled) return false;
        if (actor.equals(pvpKiller)) return true;
        return nowMillis >= clockSafeAdd(createdAtMillis, DEFAULT_PUBLIC_DELAY_MILLIS);
    }

    private static long clockSafeAdd(long base, long duration) {
        // Caps at Long.MAX_VALUE instead of overflowing. For example, a base of Long.MAX_VALUE - 5
        // plus 600000 gives Long.MAX_VALUE, so such remains only become public at that exact time.
        return duration > 0 && base > Long.MAX_VALUE - duration ? Long.MAX_VALUE : base + duration;
    }
}
