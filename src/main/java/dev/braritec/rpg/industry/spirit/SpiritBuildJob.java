/*
 * Places a room layout into the level a few blocks per tick, in a fixed order, and halts at the
 * first cell it may not overwrite. The constructor queues every cell. Each tick call pulls cells
 * from the front, requeues any whose chunk is not loaded, and skips cells that already hold their
 * target state. When placement cannot go on, it records the reason in blocked.
 */
package dev.braritec.rpg.industry.spirit;

import java.util.ArrayDeque;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SpiritBuildJob {
	private final ArrayDeque<Cell> remaining = new ArrayDeque<>();
	private String blocked = "";
	private int placed;

	private record Cell(BlockPos pos, BlockState state) {}

	/**
	 * Entries are queued in BlockPos key order, so the build sequence is the same for a given
	 * layout; immutable() keeps later changes to a layout key from moving a queued cell.
	 */
	public SpiritBuildJob(SpiritRoomLayout.Layout layout) {
		layout.blocks().entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.forEach(entry -> remaining.add(new Cell(entry.getKey().immutable(),
						entry.getValue())));
	}

	public int remaining() {return remaining.size();}
	public int placed() {return placed;}
	public String blocked() {return blocked;}
	public boolean finished() {return remaining.isEmpty() && blocked.isEmpty();}

	public void tick(ServerLevel level, int budget) {
		if (!SpiritWorld.managed(level))
			throw new IllegalArgumentException(
					"Construction is restricted to the prepared spirit dimension");
		if (!blocked.isEmpty()) return;
		// Checks are capped at 512 and at one pass over the queue, so a ring of cells in unloaded
		// chunks cannot spin forever in one tick. Writes are clamped, so a budget of 0 still
		// writes 1 block and a budget of 500 writes 128.
		int checks = Math.min(512, remaining.size());
		int writes = Math.clamp(budget, 1, 128);
		while (checks-- > 0 && writes > 0 && !remaining.isEmpty()) {
			Cell cell = remaining.removeFirst();
			BlockPos at = cell.pos();
			if (!level.hasChunkAt(at)) {
				remaining.addLast(cell);
				continue;
			}
			BlockState before = level.getBlockState(at);
			// A cell already holding its target state is dropped without spending a write.
			if (before.equals(cell.state())) continue;
			// only air, or the bedrock floor at y 63, may be overwritten
			if (!before.isAir()
					&& !(at.getY() == 63 && before.is(Blocks.BEDROCK))) {
				// The cell goes back to the front so it is retried first. Nothing in this class
				// clears blocked, so later ticks return early and finished stays false.
				remaining.addFirst(cell);
				blocked = "existing_block";
				return;
			}
			if (!level.setBlock(at, cell.state(), 818)) {
				remaining.addFirst(cell);
				blocked = "placement";
				return;
			}
			writes--;
			placed++;
		}
	}
}
