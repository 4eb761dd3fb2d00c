/*
 * Constant holder with no instances for the spyglass entity range limits.
 */
package dev.braritec.rpg.spyglass;

/**
 * Server-side limits for entity observation with spyglasses.
 */
public final class SpyglassRules {

    /** Entity range used when the item has no Zoom Scope. */
    public static final double DEFAULT_MAX_DISTANCE = 96.0D;

    /** Enlarged entity-reach range granted by Silvered Spyglass's Zoom Scope. */
    public static final double SILVERED_MAX_DISTANCE = 128.0D;

    private SpyglassRules() {
    }
}
