/*
 * Confirms, after a checkpoint, that placed blocks run their placement behaviour, and exposes a
 * fence test that combines creation and colony fences. Each cell records the state before and
 * after placement.
 */
package dev.braritec.rpg.building.community;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

public final class CreationActivation {
    public record Cell(BlockPos pos, BlockState before, BlockState after) {
    }

    /**
     * Returns true only when every non-air target was loaded, permitted and activated without
     * error; a cell whose current state differs from its target is skipped without failing.
     */
    public static boolean afterCheckpoint(ServerLevel level, List<Cell> cells, Predicate<BlockPos> allowed) {
        boolean complete = true;
        boolean reported = false;
        for (Cell cell : cells) {
            // Air targets need no activation, so removals never count against completion.
            if (cell.after.isAir()) {
                continue;
            }
            // An unloaded chunk or a refused position marks the run incomplete but lets the rest
            // of the cells still be processed.
            if (!level.hasChunkAt(cell.pos) || !allowed.test(cell.pos)) {
                complete = false;
                continue;
            }
            BlockState actual = level.getBlockState(cell.pos);
            if (!actual.equals(cell.after)) {
                continue;
            }
            try {
                // The stored previous state is passed as the old state, so the block reacts as if
                // it had just replaced what was there before.
                actual.onPlace(level, cell.pos, cell.before, false);
            } catch (RuntimeException problem) {
                complete = false;
                // Only the first failure is logged, to keep one bad checkpoint from flooding the
                // log; later failures still clear the result.
                if (!reported) {
                    reported = true;
                    LoggerFactory.getLogger("ForestCreations").error("Native activation not confirmed after checkpoint; blocks retained for normal controls and diagnosis", problem);
                }
            }
        }
        return complete;
    }

    public static boolean fenced(ServerLevel level, BlockPos at) {
        return CreationPlacement.fenced(level, at) || ColonyCommit.communityCellFence(level, at);
    }

    private CreationActivation() {
    }
}
