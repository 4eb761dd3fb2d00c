/*
 * Checks the crafted spawner table (SpawnerProgression): station tier and energy per birth for
 * each species, and the stored-energy clamp and shard room limit.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SpawnerProgressionTest {
    /* Farm animals need tier 2 and no energy; late species need tier 7 and energy; others are absent. */
    @Test
    void stagesBySpecies() {
        assertEquals(new SpawnerProgression.Stage(2, 0), SpawnerProgression.get("cow"));
        assertEquals(new SpawnerProgression.Stage(7, 1), SpawnerProgression.get("shulker"));
        assertEquals(new SpawnerProgression.Stage(7, 4), SpawnerProgression.get("void_smith"));
        assertNull(SpawnerProgression.get("warden"));
    }

    /* Stored energy clamps to 0..256 and a shard fits only up to 252. */
    @Test
    void energyBounds() {
        assertEquals(256, SpawnerProgression.stored(400));
        assertEquals(0, SpawnerProgression.stored(-5));
        assertTrue(SpawnerProgression.room(252));
        assertFalse(SpawnerProgression.room(253));
        assertTrue(SpawnerProgression.room(-10));
    }
}
