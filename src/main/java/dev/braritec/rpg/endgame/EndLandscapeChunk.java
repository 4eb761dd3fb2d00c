/*
 * Interface implemented by chunks to store their landscape version. data unwraps an
 * ImposterProtoChunk, so the version is read from the wrapped chunk.
 */
package dev.braritec.rpg.endgame;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;

public interface EndLandscapeChunk {
	int forest$landscapeVersion();
	void forest$landscapeVersion(int version);
	static EndLandscapeChunk data(ChunkAccess chunk) { return chunk instanceof ImposterProtoChunk proxy ? (EndLandscapeChunk) proxy.getWrapped() : (EndLandscapeChunk) chunk; }
	/**
	 * Only a version exactly equal to EndLandscapeField.VERSION counts as current.
	 */
	static boolean current(ChunkAccess chunk) { return data(chunk).forest$landscapeVersion() == EndLandscapeField.VERSION; }
}
