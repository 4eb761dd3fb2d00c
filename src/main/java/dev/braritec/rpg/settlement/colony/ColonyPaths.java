/*
 * Turns grass between the town centre and its depots into dirt path. plan queues one path job at a
 * time, up to 32 cells in all. perform converts the cell, records the new block as town-owned and
 * increments the counter in a single commit.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class ColonyPaths {
	private ColonyPaths() {}

	public static void plan(ServerLevel l, ColonyTown t, ColonyConfig cfg, long now) {
		if (!t.charter.activities().contains("building") || t.number("path_cells") >= 32 || t.live().stream().anyMatch(w -> w.type().equals("path"))) return;
		for (ColonyStore depot : t.stores.values()) {
			if (depot.retired) continue;
			int dx = depot.pos.getX() - t.charter.center().getX(), dz = depot.pos.getZ() - t.charter.center().getZ();
			// Walks an L-shaped route from the centre, along x first and then along z, for at most
			// 16 steps. With dx 3 and dz -5, steps 1 to 3 move x to +3 and steps 4 to 8 move z to
			// -5.
			for (int n = 1; n <= Math.min(16, Math.abs(dx) + Math.abs(dz)); n++) {
				int x = t.charter.center().getX() + Integer.signum(dx) * Math.min(n, Math.abs(dx));
				int z = t.charter.center().getZ() + Integer.signum(dz) * Math.max(0, n - Math.abs(dx));
				// Cells sit one block below the centre's height, and each needs two air blocks
				// above it.
				BlockPos p = new BlockPos(x, t.charter.center().getY() - 1, z);
				if (ColonyRuntime.permitted(l, t, p, true) && !ColonyRuntime.structural(t, p) && l.getBlockState(p.above()).isAir()
						&& l.getBlockState(p.above(2)).isAir() && l.getBlockState(p).is(Blocks.GRASS_BLOCK)) {
					ColonyPlanner.enqueue(t, "path", ColonyRuntime.depot(t), p, "", "path/" + p.asLong(), 4, now, cfg);
					// Only the first candidate found is queued.
					return;
				}
			}
		}
	}

	public static boolean perform(ServerLevel l, ColonyTown t, ColonyWork w) {
		BlockPos p = w.target();
		BlockState state = l.getBlockState(p);
		// Needs a shovel, and checks again that the cell is still grass with air above it.
		if (!w.tool().is(ItemTags.SHOVELS) || !ColonyRuntime.permitted(l, t, p, true) || ColonyRuntime.structural(t, p)
				|| !state.is(Blocks.GRASS_BLOCK) || !l.getBlockState(p.above()).isAir()) return false;
		ColonyTown after = ColonyCommit.copy(l, t);
		after.numbers.merge("path_cells", 1L, Long::sum);
		after.strings.put("owned/" + p.asLong(), ColonyBlocks.encode(Blocks.DIRT_PATH.defaultBlockState()));
		after.work.put(w.id(), w.cargo(List.of(), ColonyExecution.wear(w.tool())).state("RETURN", 0));
		return ColonyCommit.begin(l, t, after, List.of(new ColonyCommit.Change(p, state, Blocks.DIRT_PATH.defaultBlockState())));
	}
}
