// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning (the stand-in spawns nothing by itself).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.random.WeightedList;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NaturalSpawner {

    public static WeightedList<MobSpawnSettings.SpawnerData> mobsAt(ServerLevel level, StructureManager structures, ChunkGenerator generator, MobCategory category, BlockPos pos) {
        return WeightedList.of(List.of());
    }
}
