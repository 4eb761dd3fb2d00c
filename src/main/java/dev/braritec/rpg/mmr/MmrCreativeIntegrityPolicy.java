/*
 * Rated interactions are allowed only for a non-null profile that has never used creative.
 */
package dev.braritec.rpg.mmr;

public final class MmrCreativeIntegrityPolicy {
    private MmrCreativeIntegrityPolicy() {}

    public static boolean allowsRatedInteraction(MmrProfile player) {
        return player != null && !player.everUsedCreative();
    }
}
