/*
 * Exposes the sniffer's own check of whether it can dig at a given position.
 */
package dev.braritec.rpg.industry.botany;

import net.minecraft.core.BlockPos;

public interface BotanySnifferAccess {
	boolean forest$canDig(BlockPos target);
}
