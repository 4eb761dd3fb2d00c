/*
 * Adapts vanilla redstone-driven blocks to the electric network. Consumers are placed in their off
 * state, and signal-driven opening of doors, trapdoors and gates is charged through
 * ElectricService.action. Redstone lamps and copper bulbs light only while their signal is present
 * and the network supplies lampPower. Both light handlers reschedule their own block tick, so they
 * keep rechecking supply while the block stays in place.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.fortification.ArcaneGateBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;

public final class ElectricGates {
	/**
	 * Maps any position of a multi-block opening to the one its access is judged at: the arcane
	 * gate's root, or the lower half for an upper door half.
	 */
	public static BlockPos accessRoot(ServerLevel level, BlockPos pos) {
		var state = level.getBlockState(pos);
		if (state.getBlock() instanceof ArcaneGateBlock)
			return ArcaneGateBlock.root(pos, state);
		return state.getBlock() instanceof DoorBlock
				&& state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
	}

	/**
	 * Returns the state unchanged when null, when the level is not enforced, or for blocks outside
	 * the powered consumer list.
	 */
	public static BlockState placement(ServerLevel level, BlockState state) {
		if (state == null || !ElectricService.enforced(level))
			return state;
		Block block = state.getBlock();
		if (!(block instanceof DoorBlock) && !(block instanceof TrapDoorBlock)
				&& !(block instanceof FenceGateBlock)
				&& !(block instanceof RedstoneLampBlock) && !(block instanceof CopperBulbBlock)
				&& !(block instanceof PoweredRailBlock) && !(block instanceof DaylightDetectorBlock)
				&& !(block instanceof ObserverBlock) && !(block instanceof SculkSensorBlock)
				&& !(block instanceof PistonBaseBlock)
				&& !(block instanceof DispenserBlock)
				&& !(block instanceof ShelfBlock)
				&& !ElectricSecondaryConsumers.animatedHead(block))
			return state;
		// Powered consumers are placed switched off until the network supplies them.
		if (state.hasProperty(BlockStateProperties.OPEN))
			state = state.setValue(BlockStateProperties.OPEN, false);
		if (state.hasProperty(BlockStateProperties.POWERED))
			state = state.setValue(BlockStateProperties.POWERED, false);
		if (state.hasProperty(BlockStateProperties.LIT))
			state = state.setValue(BlockStateProperties.LIT, false);
		if (state.hasProperty(BlockStateProperties.EXTENDED))
			state = state.setValue(BlockStateProperties.EXTENDED, false);
		if (state.hasProperty(BlockStateProperties.TRIGGERED))
			state = state.setValue(BlockStateProperties.TRIGGERED, false);
		if (state.hasProperty(BlockStateProperties.POWER))
			state = state.setValue(BlockStateProperties.POWER, 0);
		// Sculk sensors also need their phase reset so they start inactive.
		if (block instanceof SculkSensorBlock)
			state = state.setValue(SculkSensorBlock.PHASE, SculkSensorPhase.INACTIVE);
		return state;
	}

	/**
	 * Wraps the block's own update; the territory query around the root decides whether
	 * accessOwned runs, and its return value is not used.
	 */
	public static void access(ServerLevel level, BlockPos pos, Runnable update) {
		var root = accessRoot(level, pos);
		ElectricTerritories.query(level, root, root,
				() -> {
					accessOwned(level, pos, root, update);
					return 0;
				});
	}

	private static void accessOwned(ServerLevel level, BlockPos pos, BlockPos root, Runnable update) {
		var state = level.getBlockState(root);
		// Only blocks with both powered and open properties, such as doors, trapdoors and fence
		// gates, are handled; for anything else update is never run.
		if (!state.hasProperty(BlockStateProperties.POWERED)
				|| !state.hasProperty(BlockStateProperties.OPEN)) {
			return;
		}
		// A door also counts a signal reaching its upper half, because root is the lower half.
		boolean signal = level.hasNeighborSignal(root)
				|| state.getBlock() instanceof DoorBlock
				&& level.hasNeighborSignal(root.above());
		// Only opening under signal costs dispenserAction; the callback runs the update and
		// reports success only when the state changed to open. Closing, or updates without signal,
		// run directly at no cost.
		if (signal && !state.getValue(BlockStateProperties.OPEN)) {
			ElectricService.action(level, root, ElectricService.config().dispenserAction(),
					() -> {
						var before = level.getBlockState(root);
						update.run();
						var after = level.getBlockState(root);
						return !before.equals(after) && after.hasProperty(BlockStateProperties.OPEN)
						&& after.getValue(BlockStateProperties.OPEN);
					});
			return;
		}
		update.run();
	}

	public static void lamp(ServerLevel level, BlockPos pos, BlockState ignored) {
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof RedstoneLampBlock))
			return;
		boolean signal = level.hasNeighborSignal(pos);
		// Without signal the lamp's draw is released through idle before lighting is decided.
		if (!signal)
			ElectricService.idle(level, pos);
		boolean lit = signal
				&& ElectricService.supplied(level, pos, ElectricService.config().lampPower());
		if (state.getValue(RedstoneLampBlock.LIT) != lit)
			level.setBlock(pos, state.setValue(RedstoneLampBlock.LIT, lit), Block.UPDATE_CLIENTS);
		// A lit lamp rechecks when its supply lease is due; an unlit one polls every 20 ticks.
		level.scheduleTick(pos, state.getBlock(),
				lit ? ElectricService.leaseCheckDelay(level, pos) : 20);
	}

	public static void bulb(ServerLevel level, BlockPos pos, boolean edge) {
		var state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof CopperBulbBlock))
			return;
		var node = ElectricService.consumer(level, pos);
		boolean signal = level.hasNeighborSignal(pos);
		boolean latched = false;
		if (node != null) {
			// The latch is seeded once from the bulb's current lit state, so a bulb first seen lit
			// starts switched on.
			if (node.number("bulb_seen") == 0) {
				node.number("bulb_seen", 1);
				node.number("bulb_latch",
						state.getValue(CopperBulbBlock.LIT) ? 1 : 0);
			}
			latched = node.number("bulb_latch") == 1;
			// Toggles only on a rising edge: signal present now while the stored powered flag is
			// still false. While the signal is held, later calls leave the latch alone.
			if (edge && signal && !state.getValue(CopperBulbBlock.POWERED)) {
				latched = !latched;
				node.number("bulb_latch", latched ? 1 : 0);
				level.playSound(null, pos,
						latched ? SoundEvents.COPPER_BULB_TURN_ON
								: SoundEvents.COPPER_BULB_TURN_OFF,
						SoundSource.BLOCKS);
			}
			// Marks the ledger dirty on every call that has a node, whether or not a value
			// changed.
			ElectricService.ledger().setDirty();
		}
		boolean lit = latched
				&& ElectricService.supplied(level, pos, ElectricService.config().lampPower());
		if (!latched)
			ElectricService.idle(level, pos);
		var next = state.setValue(CopperBulbBlock.LIT, lit);
		// Powered is tracked only for bulbs with a node; it is the stored previous signal the
		// rising-edge test compares against.
		if (node != null)
			next = next.setValue(CopperBulbBlock.POWERED, signal);
		if (!state.equals(next))
			level.setBlockAndUpdate(pos, next);
		level.scheduleTick(pos, state.getBlock(),
				lit ? ElectricService.leaseCheckDelay(level, pos) : 20);
	}

	private ElectricGates() {
	}
}
