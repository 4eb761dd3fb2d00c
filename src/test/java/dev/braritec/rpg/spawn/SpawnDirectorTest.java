/*
 * Checks spawn director plans: raids keep their species with the raid rarity shift, custom
 * dimensions keep the vanilla species, the MMR band and context set the rarity shift, the End
 * halves the replacement chance, invalid queries are refused, and the mangrove swamp takes the
 * swamp catalog while the grove keeps the snow one.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.spawn.SpawnDirector.Context;
import dev.braritec.rpg.spawn.SpawnDirector.DimensionGroup;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SpawnDirectorTest {

    @Test
    void plansFollowContextBandAndDimension() {
        var raid = SpawnDirector.plan(7, Context.RAID, "minecraft:overworld", "minecraft:plains", 600, "minecraft:pillager");
        assertEquals("minecraft:pillager", raid.speciesId());
        assertFalse(raid.replaceSpecies());
        assertEquals(SpawnDirector.DEFAULT_HIGH_RARITY_ROLL_SHIFT + SpawnDirector.DEFAULT_RAID_RARITY_ROLL_SHIFT, raid.rarityRollShift());
        var custom = SpawnDirector.plan(7, Context.WORLD, "braritec_rpg:official_lobby", "minecraft:plains", 50, "minecraft:zombie");
        assertEquals("other/other", custom.catalogId());
        assertEquals("minecraft:zombie", custom.speciesId());
        assertEquals(SpawnDirector.DEFAULT_LOW_RARITY_ROLL_SHIFT, custom.rarityRollShift());
        var structure = SpawnDirector.plan(7, Context.STRUCTURE, "minecraft:the_nether", "minecraft:soul_sand_valley", 300, "minecraft:skeleton");
        assertEquals("nether/soul_sand", structure.catalogId());
        assertEquals(SpawnDirector.DEFAULT_STRUCTURE_RARITY_ROLL_SHIFT, structure.rarityRollShift());
        assertEquals(12, SpawnDirector.worldReplacementPercent(25, DimensionGroup.END));
        assertFalse(SpawnDirector.choosesWorldReplacement(123, 0));
        assertThrows(IllegalArgumentException.class, () -> SpawnDirector.choosesWorldReplacement(1, 101));
        assertThrows(IllegalArgumentException.class, () -> SpawnDirector.plan(1, Context.WORLD, " ", "minecraft:plains", 0, "minecraft:zombie"));
    }

    @Test
    void theMangroveSwampUsesTheSwampCatalog() {
        var plan = SpawnDirector.plan(7, Context.WORLD, "minecraft:overworld", "minecraft:mangrove_swamp", 300, "minecraft:zombie");
        assertEquals("overworld/swamp", plan.catalogId());
        assertEquals("overworld/snow", SpawnDirector.plan(7, Context.WORLD, "minecraft:overworld", "minecraft:grove", 300, "minecraft:zombie").catalogId());
    }
}
