/*
 * Exposes a setter for the chunk generator's `featuresPerStep` field through the
 * `LinkedFeatureAccess` interface, so callers can replace it without naming this mixin.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.linked.LinkedFeatureAccess;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChunkGenerator.class)
public interface LinkedFabricFeatureAccess extends LinkedFeatureAccess {
    @Override
    @Mutable
    @Accessor("featuresPerStep")
    void forest$linkedFeatures(Supplier<List<FeatureSorter.StepFeatureData>> value);
}
