// Stand-in for Fabric API's BiomeSelectors: predicates over a biome's dimensions or key.
package net.fabricmc.fabric.api.biome.v1;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public class BiomeSelectors {
    private BiomeSelectors() {
    }

    public static Predicate<BiomeSelectionContext> foundInOverworld() {
        // Matches a dimension name; Fabric API asks whether the overworld's generator can produce
        // the biome.
        return context -> context.foundIn("minecraft:overworld");
    }

    public static Predicate<BiomeSelectionContext> foundInTheNether() {
        return context -> context.foundIn("minecraft:the_nether");
    }

    public static Predicate<BiomeSelectionContext> foundInTheEnd() {
        return context -> context.foundIn("minecraft:the_end");
    }

    public static Predicate<BiomeSelectionContext> includeByKey(Collection<ResourceKey<Biome>> keys) {
        Set<ResourceKey<Biome>> copy = Set.copyOf(keys);
        return context -> copy.contains(context.getBiomeKey());
    }
}
