/*
 * Keeps the landscape version across chunk save and load. When a chunk is copied into
 * SerializableChunkData, the version is written into its structure data under a namespaced key.
 * When that data is read back into a ProtoChunk, the key is read and set on the new chunk. Both
 * hooks run at RETURN, so they act on the finished result.
 */
package dev.braritec.rpg.endgame.mixin;

import dev.braritec.rpg.endgame.EndLandscapeChunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.RegionStorageInfo;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SerializableChunkData.class)
abstract class EndChunkStorageMixin
{
	/**
     * Guarda la version del paisaje en StructureData para que un chunk
     * descargado y vuelto a cargar la conserve.
     */
	@Inject(method = "copyOf", at = @At("RETURN"))
	private static void forest$save(ServerLevel level, ChunkAccess chunk,
			CallbackInfoReturnable<SerializableChunkData> ci)
	{
		int version = EndLandscapeChunk.data(chunk).forest$landscapeVersion();

		// Zero is skipped, so chunks without a version add no key, and loading maps the missing
		// key back to zero.
		if (version != 0)
		{
			ci.getReturnValue().structureData().putInt("braritec_rpg:landscape", version);
		}
	}

	@Inject(method = "read", at = @At("RETURN"))
	private void forest$load(ServerLevel level, PoiManager poiManager, RegionStorageInfo info,
			ChunkPos pos, CallbackInfoReturnable<ProtoChunk> ci)
	{
		// The cast goes through Object because the mixin class is not declared as a
		// SerializableChunkData.
		SerializableChunkData data = (SerializableChunkData) (Object) this;
		int version = data.structureData().getIntOr("braritec_rpg:landscape", 0);

		// The value is always set, so a chunk whose stored data has no key is reset to zero.
		EndLandscapeChunk.data((ChunkAccess) ci.getReturnValue()).forest$landscapeVersion(version);
	}
}
