// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: what mobs a biome spawns, and how likely a generated chunk spawns its creatures.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;
import net.minecraft.util.random.WeightedList;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    /** The chance a generated chunk spawns a group of creatures, where a biome names none. */
    public static final float DEFAULT_CREATURE_PROBABILITY = 0.1F;
    public static final MobSpawnSettings EMPTY = new MobSpawnSettings(Map.of());
    private final Map<MobCategory, WeightedList<SpawnerData>> spawners;
    private final float creatureProbability;

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners) {
        this(spawners, DEFAULT_CREATURE_PROBABILITY);
    }

    public MobSpawnSettings(Map<MobCategory, WeightedList<SpawnerData>> spawners, float creatureProbability) {
        this.spawners = Map.copyOf(spawners);
        this.creatureProbability = creatureProbability;
    }

    /** The chance, tried again after each group, that a generated chunk spawns a group of the biome's creatures. */
    public float getCreatureProbability() {
        return creatureProbability;
    }

    /** The weighted mobs of a category (an empty list when the biome spawns none). */
    public WeightedList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedList.of(List.of()));
    }

    public record SpawnerData(EntityType<?> type, IntProvider size) {
    }
}
