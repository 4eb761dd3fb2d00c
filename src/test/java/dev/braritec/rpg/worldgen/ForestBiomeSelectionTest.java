/*
 * Checks the forest regions biome source rule: which vanilla biomes become wishing forest, sunlit
 * vale or saline caverns by climate, with inclusive thresholds and non-finite climate kept.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.worldgen.ForestBiomeSelection.Region;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ForestBiomeSelectionTest {

    private static Region select(String biome, int quartY, float weirdness, float erosion, float humidity) {
        return ForestBiomeSelection.select(biome, quartY, weirdness, erosion, humidity, 0.2F, 0.3F, 0.1F);
    }

    @Test
    void climateSwapsOnlyMatchingBiomes() {
        assertEquals(Region.WISHING_FOREST, select("minecraft:birch_forest", 20, 0.2F, 0, 0));
        assertEquals(Region.ORIGINAL, select("minecraft:forest", 20, 0.19F, 0, 0));
        assertEquals(Region.SUNLIT_VALE, select("minecraft:meadow", 20, 0, 0.3F, 0));
        assertEquals(Region.SALINE_CAVERNS, select("minecraft:dripstone_caves", 9, 0, 0, 0));
        assertEquals(Region.ORIGINAL, select("minecraft:dripstone_caves", 10, 0, 0, 0));
        assertEquals(Region.ORIGINAL, select("minecraft:forest", 20, Float.NaN, 0, 0));
        assertEquals(Region.ORIGINAL, select("minecraft:desert", 20, 1, 1, 0));
    }
}
