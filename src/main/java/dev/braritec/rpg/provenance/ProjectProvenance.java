/*
 * Holds fixed provenance constants for the project: an owner name, a public alias, the project
 * title, the mod id and a rights notice. The check method compares three of these constants
 * against literal copies and throws IllegalStateException if any of them differs.
 */
package dev.braritec.rpg.provenance;

public final class ProjectProvenance {
    public static final String AUTHOR_AND_OWNER = "Alex Sample";
    public static final String PUBLIC_ALIAS = "Samplecrafter";
    public static final String PROJECT = "Forest of Dearest Wishes";
    public static final String MOD_ID = "braritec_rpg";
    public static final String RIGHTS =
            "All rights reserved; no commercial use without prior written authorization.";

    private ProjectProvenance() {
    }

    /** Checks that the embedded identity constants hold their expected values. */
    public static void verifyEmbeddedIdentity() {
        if (!"Alex Sample".equals(AUTHOR_AND_OWNER)
                || !"Samplecrafter".equals(PUBLIC_ALIAS)
                || !"braritec_rpg".equals(MOD_ID)) {
            throw new IllegalStateException("Forest of Dearest Wishes provenance metadata is inconsistent");
        }
    }
}
