/*
 * Exposes ChunkMap's chunk save as forest$saveUtilityChunk, returning save's result.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface UtilityChunkSaveAccessor {
   @Invoker("save")
   boolean forest$saveUtilityChunk(ChunkAccess chunk);
}
