/*
 * Mixes an int landscape version into every ChunkAccess and exposes it through both overloads of
 * forest$landscapeVersion from EndLandscapeChunk. A new chunk starts at zero, and the storage
 * mixin treats zero as unset.
 */
package dev.braritec.rpg.endgame.mixin;

import dev.braritec.rpg.endgame.EndLandscapeChunk;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkAccess.class)
abstract class EndChunkMixin implements EndLandscapeChunk
{
	/** Valor marcado por el lector async y leido por el hilo principal. */
	@Unique private volatile int forest$landscape;

	@Override
	public int forest$landscapeVersion()
	{
		return this.forest$landscape;
	}

	@Override
	public void forest$landscapeVersion(int version)
	{
		this.forest$landscape = version;
	}
}
