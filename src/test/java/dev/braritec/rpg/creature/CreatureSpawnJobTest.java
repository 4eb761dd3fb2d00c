/*
 * Checks the natural spawn list CreatureSpawnMixin makes of NaturalSpawner.mobsAt: in overworld plains
 * the compost beetle joins the creature list with weight 2, and the monster list stays as vanilla gives it (the zombie).
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CreatureSpawnJobTest {

    private static List<String> names(WeightedList<MobSpawnSettings.SpawnerData> pool) {
        return pool.unwrap().stream().map(w -> BuiltInRegistries.ENTITY_TYPE.getKey(w.value().type()) + "x" + w.weight()).toList();
    }

    @Test
    void plainsCreatureListGainsCompostBeetle() {
        var level = TestServer.host().server().overworld();
        BlockPos pos = new BlockPos(2500, 70, 4500);
        var structures = level.structureManager();
        ChunkGenerator generator = null; // the stand-in level keeps no chunk generator, and mobsAt reads none
        assertEquals(List.of("braritec_rpg:compost_beetlex2"), names(NaturalSpawner.mobsAt(level, structures, generator, MobCategory.CREATURE, pos)));
        assertEquals(List.of("minecraft:zombiex100"), names(NaturalSpawner.mobsAt(level, structures, generator, MobCategory.MONSTER, pos)));
    }
}
