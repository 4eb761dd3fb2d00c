// Stand-in for Fabric API's BiomeModifications: records which placed features go to which biomes at which step.
package net.fabricmc.fabric.api.biome.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeModifications {
    private static final List<FeatureAddition> ADDITIONS = new CopyOnWriteArrayList<>();

    private BiomeModifications() {
    }

    public static void addFeature(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
        // This only records the entry; unlike Fabric API, nothing here applies it to the matching
        // biomes.
        ADDITIONS.add(new FeatureAddition(selector, step, feature));
    }

    public static List<FeatureAddition> additions() {
        return List.copyOf(ADDITIONS);
    }

    public record FeatureAddition(Predicate<BiomeSelectionContext> selector, GenerationStep.Decoration step, ResourceKey<PlacedFeature> feature) {
    }
}
