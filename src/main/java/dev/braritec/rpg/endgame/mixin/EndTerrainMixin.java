/*
 * Hooks the end of noise terrain building and replaces the returned future with one that passes
 * the finished chunk through five terrain passes in a fixed order. The order is
 * EndLandscapeTerrain, EcosTerrain, LinkedTerrain, ProgressTerrain and finally LivingTerrain. Each
 * pass receives the chunk returned by the previous one and the WorldGenRegion; only the first also
 * gets the StructureManager.
 */
package dev.braritec.rpg.endgame.mixin;

import dev.braritec.rpg.endgame.EndLandscapeTerrain;
import dev.braritec.rpg.endgame.ecos.EcosTerrain;
import dev.braritec.rpg.industry.linked.LinkedTerrain;
import dev.braritec.rpg.worldgen.LivingTerrain;
import dev.braritec.rpg.worldgen.ProgressTerrain;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
abstract class EndTerrainMixin
{
	@Inject(method = "buildTerrain", at = @At("RETURN"), cancellable = true)
	private void forest$terrain(
			ChunkAccess chunk,
			Blender blender,
			RandomState random,
			StructureManager structureManager,
			BiomeManager biomeManager,
			WorldGenRegion region,
			Set<Holder<Biome>> featurePlacementBiomes,
			CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir)
	{
		CompletableFuture<ChunkAccess> original = cir.getReturnValue();
		// thenApply runs the chain only after the original future completes, so every pass sees
		// the base terrain. If the original future fails, all passes are skipped and the failure
		// propagates.
		cir.setReturnValue(original.thenApply(c -> LivingTerrain.apply(
				ProgressTerrain.apply(
						LinkedTerrain.apply(
								EcosTerrain.apply(
										EndLandscapeTerrain.apply(c, region, structureManager),
										region),
								region),
						region),
				region)));
	}
}
