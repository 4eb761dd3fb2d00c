/*
 * A pillar block that carries a redstone signal along its own axis, losing at least one level per
 * block of distance. Placing the block or changing a neighbour schedules a tick on it and on the
 * same-axis run of conductors up to 15 blocks each way. Each tick looks outward along the axis,
 * skips past conductors, and takes the signal of the first other block, reduced by its distance.
 * The result is stored in POWER and emitted as a weak signal only from the two axis faces.
 */
package dev.braritec.rpg.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;

public final class InsulatedConductorBlock extends RotatedPillarBlock {
	public static final IntegerProperty POWER = BlockStateProperties.POWER;

	public InsulatedConductorBlock(BlockBehaviour.Properties properties) {
		// Declaring the block a non-conductor keeps it from being powered like a solid block, so
		// signal travels only through the axis scan in tick.
		super(properties.isRedstoneConductor((state, level, pos) -> false));
		registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y).setValue(POWER, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(POWER);
	}

	@Override protected boolean isSignalSource(BlockState state) {
		return true;
	}

	@Override
	protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
		// Example: a Y-axis conductor at power 7 gives 7 to the blocks above and below it and 0 to
		// the four sides.
		return side.getAxis() == state.getValue(AXIS) ? state.getValue(POWER) : 0;
	}

	/**
	 * Zero direct signal means only weak power is emitted, so neighbouring solid blocks are not
	 * strongly powered and do not relay the signal.
	 */
	@Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
		return 0;
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
		super.onPlace(state, level, pos, old, moved);
		if (!level.isClientSide()) scheduleLine(level, pos, state.getValue(AXIS));
	}

	@Override
	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {
		if (!level.isClientSide()) scheduleLine(level, pos, state.getValue(AXIS));
	}

	/**
	 * Walks up to 15 blocks each way, the same reach the tick scans. It stops at an unloaded chunk
	 * or at any block that is not a conductor on the same axis.
	 */
	private void scheduleLine(Level level, BlockPos pos, Direction.Axis axis) {
		level.scheduleTick(pos, this, 1);
		for (Direction sign : Direction.values()) {
			if (sign.getAxis() != axis) continue;
			for (int distance = 1; distance < 16; distance++) {
				BlockPos next = pos.relative(sign, distance);
				if (!level.hasChunkAt(next)) break;
				BlockState state = level.getBlockState(next);
				if (!state.is(this) || state.getValue(AXIS) != axis) break;
				level.scheduleTick(next, this, 1);
			}
		}
	}

	@Override
	protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Each axis direction supplies one candidate: the first non-conductor within 15 blocks.
		// The larger candidate wins, and the power is 0 when both directions end in conductors or
		// unloaded chunks.
		int next = 0;
		Direction.Axis axis = state.getValue(AXIS);
		for (Direction sign : Direction.values()) {
			if (sign.getAxis() != axis) continue;
			for (int distance = 1; distance <= 15; distance++) {
				BlockPos source = pos.relative(sign, distance);
				if (!level.hasChunkAt(source)) break;
				BlockState candidate = level.getBlockState(source);
				if (candidate.is(this) && candidate.getValue(AXIS) == axis) continue;
				// Example: a source emitting 15 toward this line from three blocks away gives
				// attenuate(15, 3) = 12.
				next = Math.max(next, attenuate(level.getSignal(source, sign), distance));
				break;
			}
		}
		// Returning early when the value is unchanged lets the scheduled ticks settle instead of
		// updating neighbours endlessly. A real change notifies neighbours, which reschedules any
		// adjoining conductors.
		if (state.getValue(POWER) == next) return;
		level.setBlock(pos, state.setValue(POWER, next), Block.UPDATE_CLIENTS);
		level.updateNeighborsAt(pos, this);
	}

	/**
	 * Subtracts at least 1 and clamps to 0..15. Examples: strength 15 at distance 0 gives 14, and
	 * strength 2 at distance 5 gives 0.
	 */
	public static int attenuate(int strength, int blocks) {
		return Math.clamp(strength - Math.max(1, blocks), 0, 15);
	}
}
