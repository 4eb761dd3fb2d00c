// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: what mobs a biome spawns.
package net.minecraft.world.level.biome;

import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.entity.EntityType;

public class MobSpawnSettings {
    public record SpawnerData(EntityType<?> type, IntProvider size) {
    }
}
