/*
 * Declares one setter that hands an implementing object a lazily supplied list of per-step feature
 * data.
 */
package dev.braritec.rpg.industry.linked;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;

public interface LinkedFeatureAccess {
    void forest$linkedFeatures(Supplier<List<FeatureSorter.StepFeatureData>> features);
}
