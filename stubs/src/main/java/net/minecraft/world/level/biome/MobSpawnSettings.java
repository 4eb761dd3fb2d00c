// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: what mobs a biome spawns.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());
    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this.spawners = Map.copyOf(spawners);
    }

    /** The weighted mobs of a category (an empty list when the biome spawns none). */
    public WeightedList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedList.of(List.of()));
    }

    public record SpawnerData(EntityType<?> type, IntProvider size) {
    }
}
