/*
 * The look one Aurora subscriber shows in the subscriber world: the forest identity it belongs to,
 * the account revision it was taken from and the validated appearance. The hub builds it from the
 * account ledger, the snapshot carries it as appearance JSON, and the world relays it to viewers.
 * Record equality lets the relay resend only visuals that changed. original gives the plain look
 * for a player with no known identity, keyed by the game UUID itself so two such players never
 * count as the same forest. equipped tells the cosmetic checks which items the look wears.
 */
package dev.braritec.rpg.official.aurora;

import dev.braritec.rpg.account.Appearance;

import java.util.UUID;

public record AuroraVisual(UUID forest, long revision, Appearance value) {
    public AuroraVisual {
        if (forest == null || value == null || revision < 0L) {
            throw new IllegalArgumentException("Invalid Aurora visual");
        }
    }

    /**
     * Parses and validates the appearance JSON; a malformed or out-of-catalog look throws
     * IllegalArgumentException, so a bad feed entry can never reach a viewer.
     */
    public AuroraVisual(UUID forest, long revision, String appearanceJson) {
        this(forest, revision, Appearance.parse(appearanceJson));
    }

    /**
     * Whether the cosmetic is worn in this visual: one of its clothing or hair products, or its
     * title or emblem badge. The hub only publishes looks already cut down to what the owner
     * holds, so a worn item counts as owned in the world.
     */
    public boolean equipped(String cosmetic) {
        if (cosmetic == null || cosmetic.isEmpty()) return false;
        return value.products().contains(cosmetic) || cosmetic.equals(value.title()) || cosmetic.equals(value.emblem());
    }

    /** The default look, flagged original, at revision 0 for a player without an identity. */
    public static AuroraVisual original(UUID game) {
        return new AuroraVisual(game, 0L, Appearance.DEFAULT);
    }
}
