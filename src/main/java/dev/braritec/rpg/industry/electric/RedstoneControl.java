/*
 * Runs a small logic circuit for distributor nodes and stores the outcome on the node as a blocked
 * or open signal flag. update reads redstone from the top and from the two sides relative to the
 * block's facing, and combines them by the node's mode. It keeps timer, memory and previous-input
 * values in the node's numeric fields. When the flag flips, it invalidates the node and its six
 * neighbours and refreshes the block. configure changes settings by action number and then runs
 * update at once.
 */
package dev.braritec.rpg.industry.electric;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic logic circuits carried by distributors. */
public final class RedstoneControl {
	public enum Mode {
		SWITCH, AND, OR, NOT, XOR, TIMER, MEMORY
	}

	/**
	 * Timer delays in game ticks, chosen by the index stored in control_delay.
	 */
	public static final int[] DELAYS = { 20, 40, 100, 200 };

	public static Mode mode(ElectricNode node) {
		// The stored value is clamped into the enum range, so out-of-range numbers pick the first
		// or last mode; for example 9 gives MEMORY.
		return Mode.values()[Math.clamp(node.number("control_mode"), 0, Mode.values().length - 1)];
	}

	public static int delay(ElectricNode node) {
		return DELAYS[Math.clamp(node.number("control_delay"), 0, DELAYS.length - 1)];
	}

	private static boolean input(ServerLevel level, BlockPos at, Direction side) {
		BlockPos source = at.relative(side);
		// A side counts as on only when its chunk is loaded, ElectricTerritories.control allows
		// that source to drive this block, and the signal is above zero.
		return level.hasChunkAt(source) && ElectricTerritories.control(level, source, at)
				&& level.getSignal(source, side) > 0;
	}

	/** Evaluates the circuit and stores the resulting signal gate. */
	public static void update(ServerLevel level, BlockPos at, boolean elapsed) {
		if (!ElectricService.operational() || !level.hasChunkAt(at))
			return;
		BlockEntity raw = level.getBlockEntity(at);
		if (!(raw instanceof ElectricBlockEntity device) || !device.kind().equals("distributor"))
			return;
		ElectricNode node = device.node();
		if (node == null || !ElectricService.valid(level, node))
			return;
		Direction facing = level.getBlockState(at).getValue(ElectricBlock.FACING);
		Mode mode = mode(node);
		// The top input acts as a stop: it resets the timer, and it always forces the signal to
		// blocked whatever the mode yields.
		boolean stop = input(level, at, Direction.UP);
		boolean left = input(level, at, facing.getCounterClockWise());
		boolean right = input(level, at, facing.getClockWise());
		boolean result = switch (mode) {
			case SWITCH -> true;
			case AND -> left && right;
			case OR -> left || right;
			case NOT -> !left;
			case XOR -> left != right;
			case TIMER -> {
				long ticks = node.number("control_ticks");
				// Ticks grow by 2 per elapsed update, up to the delay, which matches the 2-tick
				// reschedule below. With a delay of 20, the output turns on after ten elapsed
				// updates while left stays on.
				if (!left || stop || node.number("disabled") != 0)
					ticks = 0;
				else if (elapsed)
					ticks = Math.min(delay(node), ticks + 2);
				node.number("control_ticks", ticks);
				yield left && ticks >= delay(node);
			}
			case MEMORY -> {
				long memory = node.number("control_memory");
				// A reset from the right input wins over a set. A set fires only on a rising left
				// edge, because control_a still holds the left input from the previous update.
				if (right)
					memory = 0;
				else if (left && node.number("control_a") == 0)
					memory = 1;
				node.number("control_memory", memory);
				yield memory == 1;
			}
		};
		long blocked = stop || !result ? 1 : 0;
		boolean changed = node.number("signal_blocked") != blocked;
		// This is written after the switch so that the next MEMORY evaluation sees this call's
		// left input as the previous one.
		node.number("control_a", left ? 1 : 0);
		node.number("control_b", right ? 1 : 0);
		node.number("signal_blocked", blocked);
		ElectricService.ledger().setDirty();
		// Network invalidation and neighbour updates happen only when the blocked flag actually
		// changes.
		if (changed) {
			ElectricService.invalidate(level, at);
			for (Direction d : Direction.values())
				ElectricService.invalidate(level, at.relative(d));
			BlockState state = level.getBlockState(at);
			level.setBlock(at, state.setValue(ElectricBlock.ACTIVE, node.enabled()), Block.UPDATE_CLIENTS);
			level.updateNeighbourForOutputSignal(at, state.getBlock());
		}
		// Timer mode keeps itself polled every 2 ticks.
		if (mode == Mode.TIMER)
			level.scheduleTick(at, device.getBlockState().getBlock(), 2);
	}

	public static void configure(ElectricBlockEntity device, int action) {
		if (!(device.getLevel() instanceof ServerLevel level) || !device.kind().equals("distributor")
				|| device.node() == null)
			return;
		ElectricNode node = device.node();
		if (action == 22) {
			// Cycles the mode, wrapping from MEMORY back to SWITCH, and clears all circuit state
			// so the new mode starts fresh.
			node.number("control_mode", (mode(node).ordinal() + 1) % Mode.values().length);
			node.number("control_ticks", 0);
			node.number("control_memory", 0);
			node.number("control_a", 0);
		} else if (action == 23) {
			node.number("control_delay", (node.number("control_delay") + 1) % DELAYS.length);
			node.number("control_ticks", 0);
		} else if (action == 24) {
			node.number("control_memory", 0);
			node.number("control_ticks", 0);
			// Clears the memory but marks left as already high, so a left input that is held down
			// cannot set the memory again until it is released and pressed.
			node.number("control_a", 1);
		} else
			return;
		update(level, device.getBlockPos(), false);
		ElectricService.invalidate(level, device.getBlockPos());
		device.setChanged();
	}

	private RedstoneControl() {
	}
}
