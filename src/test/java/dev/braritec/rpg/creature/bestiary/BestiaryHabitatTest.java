/*
 * Checks the natural-spawn habitat rules of bestiary creatures: dimension, biome, strict height
 * bounds, structure and distance to sea level, and that a position is known to lie in a structure
 * whose start chunk is farther than one chunk away.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.creature.CreatureSpawns;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

import static dev.braritec.rpg.creature.bestiary.BestiaryKind.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

    /* A mineshaft started in chunk 650 650 reaches from 10376 to 10440: at 10378 20 10378, two chunks from its start, the
       cave kinds' and the mimic's structure lookups still find it. */
    @Test
    void structureIsFoundTwoChunksFromItsStart() {
        var level = TestServer.host().server().overworld();
        var mineshaft = level.registryAccess().lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("mineshaft"));
        try {
            assertTrue(TestServer.run("structure minecraft:mineshaft 10400 40 10400").contains("(10376 8 10376 to 10440 72 10440)"));
            BlockPos p = new BlockPos(10378, 20, 10378);
            assertEquals("mineshaft", BestiarySpawns.structure(level, p));
            assertEquals("mineshaft:10376:8:10376", CreatureSpawns.structureKey(level, p, false));
        } finally {
            TestServer.run("fill minecraft:air 10376 8 10376 10440 72 10440");
            for (int x = 10376 >> 4; x <= 10440 >> 4; x++)
                for (int z = 10376 >> 4; z <= 10440 >> 4; z++) {
                    level.getChunk(x, z).getAllStarts().remove(mineshaft);
                    level.getChunk(x, z).getAllReferences().remove(mineshaft);
                }
        }
    }
}
