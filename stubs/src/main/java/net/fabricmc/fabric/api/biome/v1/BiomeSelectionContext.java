// Stand-in for Fabric API's BiomeSelectionContext: one biome, by key, with the dimensions it is found in.
package net.fabricmc.fabric.api.biome.v1;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public class BiomeSelectionContext {
    private final ResourceKey<Biome> biomeKey;
    private final Set<String> dimensions;

    public BiomeSelectionContext(ResourceKey<Biome> biomeKey, Set<String> dimensions) {
        this.biomeKey = biomeKey;
        this.dimensions = Set.copyOf(dimensions);
    }

    public ResourceKey<Biome> getBiomeKey() {
        return biomeKey;
    }

    boolean foundIn(String dimension) {
        return dimensions.contains(dimension);
    }
}
