/*
 * Checks the natural-spawn habitat rules of bestiary creatures: dimension, biome, strict height
 * bounds, structure and distance to sea level.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static dev.braritec.rpg.creature.bestiary.BestiaryKind.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BestiaryHabitatTest {
    @Test
    void habitatsFollowDimensionBiomeHeightAndStructure() {
        TestServer.host();
        assertTrue(BestiarySpawns.habitat(CANON_HORNED_SHEEP, "overworld", "windswept_hills", 91, 63, "", false));
        assertFalse(BestiarySpawns.habitat(CANON_HORNED_SHEEP, "overworld", "windswept_hills", 90, 63, "", false));
        assertFalse(BestiarySpawns.habitat(CANON_HORNED_SHEEP, "the_nether", "windswept_hills", 120, 63, "", false));
        assertTrue(BestiarySpawns.habitat(CANON_WITHER_SKELETON_ARCHER, "the_nether", "soul_sand_valley", 60, 63, "fortress", false));
        assertFalse(BestiarySpawns.habitat(CANON_WITHER_SKELETON_ARCHER, "overworld", "plains", 60, 63, "fortress", false));
        assertTrue(BestiarySpawns.habitat(FOREST_SHOAL_CUIRASSIER, "overworld", "living_nacre_coast", 74, 63, "", false));
        assertFalse(BestiarySpawns.habitat(FOREST_SHOAL_CUIRASSIER, "overworld", "living_nacre_coast", 75, 63, "", false));
        assertTrue(BestiarySpawns.habitat(CLANGER, "the_nether", "basalt_deltas", 70, 63, "bastion_remnant", false));
        assertFalse(BestiarySpawns.habitat(CLANGER, "the_nether", "basalt_deltas", 70, 63, "fortress", false));
    }
}
