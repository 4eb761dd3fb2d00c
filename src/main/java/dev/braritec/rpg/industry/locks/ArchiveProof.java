/*
 * Implemented by the block entity beside the door; AdventureLocks requires true.
 */
package dev.braritec.rpg.industry.locks;

import net.minecraft.server.level.ServerLevel;

/** Tells whether an archive came from natural generation in the given level. */
public interface ArchiveProof {
	boolean forest$naturalArchive(ServerLevel level);
}
