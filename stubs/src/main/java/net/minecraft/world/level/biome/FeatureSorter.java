// Stand-in for Minecraft's net.minecraft.world.level.biome.FeatureSorter: groups the placed features of many biomes by step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class FeatureSorter {
    /**
     * Ignores repeat and keeps each step's features in order of first appearance, where Minecraft
     * sorts them by dependency and fails on a cycle.
     */
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> sources, Function<T, List<List<Holder<PlacedFeature>>>> featuresOf, boolean repeat) {
        List<Set<PlacedFeature>> steps = new ArrayList<>();
        for (T source : sources) {
            List<List<Holder<PlacedFeature>>> perStep = featuresOf.apply(source);
            for (int step = 0; step < perStep.size(); step++) {
                while (steps.size() <= step) steps.add(new LinkedHashSet<>());
                for (Holder<PlacedFeature> feature : perStep.get(step)) steps.get(step).add(feature.value());
            }
        }
        List<StepFeatureData> result = new ArrayList<>();
        for (Set<PlacedFeature> step : steps) result.add(new StepFeatureData(List.copyOf(step)));
        return result;
    }

    public record StepFeatureData(List<PlacedFeature> features) {
    }
}
