// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeGenerationSettings: a biome's carvers and its placed features, one list per step.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public record BiomeGenerationSettings(List<List<Holder<PlacedFeature>>> features, List<String> carvers) {
    /** Settings with one list per decoration step, holding the given features; the lists stay open for biome modifications. */
    public static BiomeGenerationSettings of(List<List<Holder<PlacedFeature>>> features) {
        return of(features, List.of());
    }

    /** As above, with the ids of the carvers the biome names. */
    public static BiomeGenerationSettings of(List<List<Holder<PlacedFeature>>> features, List<String> carvers) {
        List<List<Holder<PlacedFeature>>> steps = new ArrayList<>();
        for (int step = 0; step < Math.max(features.size(), GenerationStep.Decoration.values().length); step++) {
            steps.add(new ArrayList<>(step < features.size() ? features.get(step) : List.of()));
        }
        return new BiomeGenerationSettings(steps, List.copyOf(carvers));
    }

    /** The ids of the carvers the biome names. */
    public List<String> getCarvers() {
        return carvers;
    }
}
