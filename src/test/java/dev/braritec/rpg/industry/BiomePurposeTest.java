/*
 * Checks the biome purpose cards (BiomePurpose.describe): a known biome gets its title and five
 * purpose lines, living regions add a route line, unknown ids give nothing.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.worldgen.LivingBiomes;
import org.junit.jupiter.api.Test;

class BiomePurposeTest {
    /* A card lists title, silhouette, activity, discovery, revisit and connection lines. */
    @Test
    void describesKnownBiome() {
        String text = BiomePurpose.describe("wishing_forest").getString();
        assertEquals("""
            biome.braritec_rpg.wishing_forest
            purpose.braritec_rpg.biome.wishing_forest.silhouette
            purpose.braritec_rpg.biome.wishing_forest.activity
            purpose.braritec_rpg.biome.wishing_forest.discovery
            purpose.braritec_rpg.biome.wishing_forest.revisit
            purpose.braritec_rpg.biome.wishing_forest.connection""", text);
    }

    /* Living regions end with their route line; unknown ids describe nothing. */
    @Test
    void livingRouteAndUnknown() {
        String id = "living_" + LivingBiomes.IDS.getFirst();
        assertTrue(BiomePurpose.describe(id).getString().endsWith("\n\nrhythm.braritec_rpg.region." + id + ".route"));
        assertEquals("", BiomePurpose.describe("no_such_biome").getString());
    }
}
