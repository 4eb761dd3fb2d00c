// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: a named set of dimensions for new worlds.
package net.minecraft.world.level.levelgen.presets;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public class WorldPreset {
    /** A world preset file: {"dimensions": {id: dimension}}. */
    public static final Codec<WorldPreset> DIRECT_CODEC = Codec.unboundedMap(ResourceKey.codec(Registries.LEVEL_STEM), LevelStem.CODEC)
            .fieldOf("dimensions").codec().xmap(WorldPreset::new, WorldPreset::dimensions);

    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    /**
     * Only in this stub: an empty preset; the game's class takes its map.
     */
    public WorldPreset() {
        this(Map.of());
    }

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = Map.copyOf(dimensions);
    }

    public Map<ResourceKey<LevelStem>, LevelStem> dimensions() {
        return dimensions;
    }
}
