// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: a biome's placed features, one list per step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeGenerationSettings(List<List<Holder<PlacedFeature>>> features) {
    /** Settings with one list per decoration step, holding the given features; the lists stay open for biome modifications. */
    public static BiomeGenerationSettings of(List<List<Holder<PlacedFeature>>> features) {
        List<List<Holder<PlacedFeature>>> steps = new ArrayList<>();
        for (int step = 0; step < Math.max(features.size(), GenerationStep.Decoration.values().length); step++) {
            steps.add(new ArrayList<>(step < features.size() ? features.get(step) : List.of()));
        }
        return new BiomeGenerationSettings(steps);
    }
}
