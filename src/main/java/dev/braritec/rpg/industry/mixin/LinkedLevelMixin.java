/*
 * Rewires the chunk generator of the overworld, nether and end as each `ServerLevel` is built,
 * before the chunk cache receives it. It wraps the generator's biome source in a
 * `LinkedBiomeSource` that also carries the linked, progress and living biome sets. It then writes
 * that source into the generator. It also rebuilds the per-step feature list from the new source's
 * possible biomes, so the added biomes get their features placed.
 */
package dev.braritec.rpg.industry.mixin;

import com.google.common.base.Suppliers;

import dev.braritec.rpg.industry.linked.LinkedBiomeSource;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.linked.LinkedFeatureAccess;
import dev.braritec.rpg.worldgen.LivingBiomes;
import dev.braritec.rpg.worldgen.ProgressBiomes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(ServerLevel.class)
abstract class LinkedLevelMixin {
    /**
     * Index 5 is the `ChunkGenerator` argument of the `ServerChunkCache` constructor. With
     * `require = 1`, mixin application fails if the target call is not found.
     */
    @ModifyArg(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerChunkCache;<init>(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;Lcom/mojang/datafixers/DataFixer;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;Ljava/util/concurrent/Executor;Lnet/minecraft/world/level/chunk/ChunkGenerator;IIZLnet/minecraft/world/level/entity/ChunkStatusUpdateListener;)V"
            ),
            index = 5,
            require = 1
    )
    private ChunkGenerator forest$linkedBiomes(ChunkGenerator generator) {
        ServerLevel level = (ServerLevel) (Object) this;
        String dimension = level.dimension().identifier().toString();
        // Other dimensions and non-noise generators are passed through unchanged.
        if (!Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end").contains(dimension)
                || !(generator instanceof NoiseBasedChunkGenerator)) {
            return generator;
        }

        // `getOrThrow` throws if any catalogued biome id is missing from the registry, so level
        // construction fails rather than generating without it.
        Registry<Biome> biomes = level.registryAccess().lookupOrThrow(Registries.BIOME);
        List<Holder.Reference<Biome>> linked = LinkedCatalog.BIOMES.stream()
                .map(id -> biomes.getOrThrow(ResourceKey.create(Registries.BIOME, LinkedCatalog.id(id))))
                .toList();
        List<Holder.Reference<Biome>> progress = ProgressBiomes.IDS.stream()
                .map(id -> biomes.getOrThrow(ResourceKey.create(Registries.BIOME, ProgressBiomes.id(id))))
                .toList();
        // A generator that already holds a `LinkedBiomeSource` is not wrapped a second time. The
        // existing source only gets the progress list through `withProgress`. Otherwise the
        // original source is wrapped along with the level seed and the dimension id.
        LinkedBiomeSource source = generator.getBiomeSource() instanceof LinkedBiomeSource existing
                ? existing.withProgress(progress)
                : new LinkedBiomeSource(generator.getBiomeSource(), linked, level.getSeed(), dimension, progress);
        // Living biomes are added in both branches.
        source = source.withLiving(LivingBiomes.IDS.stream()
                .map(id -> biomes.getOrThrow(ResourceKey.create(Registries.BIOME, LivingBiomes.id(id))))
                .toList());
        // The lambda below needs an effectively final reference, and `source` is reassigned above.
        LinkedBiomeSource linkedSource = source;
        ((LinkedGeneratorAccess) generator).forest$linkedSource(linkedSource);
        ((LinkedFeatureAccess) generator).forest$linkedFeatures(Suppliers.memoize(
                () -> FeatureSorter.buildFeaturesPerStep(
                        new ArrayList<>(linkedSource.possibleBiomes()),
                        biome -> generator.getBiomeGenerationSettings(biome).features(),
                        true
                )
        ));
        // The same generator object is returned, now changed in place.
        return generator;
    }
}
