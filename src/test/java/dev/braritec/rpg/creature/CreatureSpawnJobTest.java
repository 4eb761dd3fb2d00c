/*
 * Checks the natural spawn list CreatureSpawnMixin takes from CreatureSpawns.pool: in overworld plains
 * the compost beetle joins the creature list once with weight 2, and other categories stay as they were.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.creature.CreatureSpawns;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.random.Weighted;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CreatureSpawnJobTest {

    private static List<String> names(WeightedList<MobSpawnSettings.SpawnerData> pool) {
        return pool.unwrap().stream().map(w -> BuiltInRegistries.ENTITY_TYPE.getKey(w.value().type()) + "x" + w.weight()).toList();
    }

    @Test
    void plainsCreatureListGainsCompostBeetleOnce() {
        var level = TestServer.host().server().overworld();
        BlockPos pos = new BlockPos(2500, 70, 4500);
        var cows = WeightedList.of(List.of(new Weighted<>(new MobSpawnSettings.SpawnerData(EntityTypes.COW, ConstantInt.of(1)), 8)));
        var pool = CreatureSpawns.pool(level, MobCategory.CREATURE, pos, cows);
        assertEquals(List.of("minecraft:cowx8", "braritec_rpg:compost_beetlex2"), names(pool));
        assertEquals(names(pool), names(CreatureSpawns.pool(level, MobCategory.CREATURE, pos, pool)));
        assertEquals(List.of("minecraft:cowx8"), names(CreatureSpawns.pool(level, MobCategory.WATER_AMBIENT, pos, cows)));
        assertEquals(List.of(), names(CreatureSpawns.pool(level, MobCategory.MONSTER, pos, WeightedList.of(List.of()))));
    }
}
