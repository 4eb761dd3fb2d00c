/*
 * Runs extra generation passes on a chunk after vanilla biome decoration has finished with it. The
 * order is linked caves, linked sites, progress terrain, then living terrain. Each pass sees the
 * blocks left by the ones before it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.linked.LinkedSites;
import dev.braritec.rpg.industry.linked.LinkedTerrain;
import dev.braritec.rpg.worldgen.LivingTerrain;
import dev.braritec.rpg.worldgen.ProgressTerrain;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
abstract class LinkedDecorationMixin {
    @Inject(method = "applyBiomeDecoration", at = @At("TAIL"))
    private void forest$linkedSites(WorldGenLevel level, ChunkAccess chunk, StructureManager structures, CallbackInfo callback) {
        // Only a `WorldGenRegion` is passed on. Decoration through any other `WorldGenLevel` gets
        // no extra passes.
        if (level instanceof WorldGenRegion region) {
            LinkedTerrain.finishCaves(chunk, region);
            LinkedSites.generate(region, chunk);
            ProgressTerrain.finish(chunk, region);
            LivingTerrain.finish(chunk, region);
        }
    }
}
