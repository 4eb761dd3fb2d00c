/*
 * Replaces the redstone wire evaluator's incoming-signal lookup with a recomputation that follows
 * the same neighbour search but sends each neighbour read through a territory check. On server
 * levels where ElectricService.enforced holds, the handler always cancels, so vanilla never
 * computes the value there. On client levels or unenforced worlds it returns early and vanilla
 * runs unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricTerritories;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.RedstoneWireEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Quando a regra elétrica vale no mundo, a potência que um fio recebe dos fios
 * vizinhos só conta se ElectricTerritories permitir a passagem entre as duas
 * posições; caso contrário o vizinho entra como 0.
 */
@Mixin(RedstoneWireEvaluator.class)
abstract class ElectricWireSignalMixin {

	/**
	 * Shadows the evaluator's own wire-signal reader, so once a neighbour passes the territory
	 * check its strength is read the same way the target class reads it.
	 */
	@Shadow
	protected abstract int getWireSignal(BlockPos pos, BlockState state);

	@Unique
	private int forest$wire(ServerLevel level, BlockPos source, BlockPos receiver) {
		// Returns the source wire's strength only when ElectricTerritories.control allows flow
		// from source to receiver, and 0 otherwise, so a blocked neighbour can never raise the
		// maximum.
		return ElectricTerritories.control(level, source, receiver) ? getWireSignal(source, level.getBlockState(source)) : 0;
	}

	@Inject(method = "getIncomingWireSignal", at = @At("HEAD"), cancellable = true)
	private void forest$boundedIncoming(Level world, BlockPos pos, CallbackInfoReturnable<Integer> ci) {
		if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level))
			return;
		int maximum = 0;
		// A conductor above this wire blocks the climb path, so stepped-up neighbours are checked
		// only when above is false.
		boolean above = level.getBlockState(pos.above()).isRedstoneConductor(level, pos.above());
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			BlockPos next = pos.relative(direction);
			// Neighbours in unloaded chunks are skipped rather than loaded, and contribute
			// nothing.
			if (!level.hasChunkAt(next))
				continue;
			maximum = Math.max(maximum, forest$wire(level, next, pos));
			boolean solid = level.getBlockState(next).isRedstoneConductor(level, next);
			// A solid neighbour lets signal climb down from the wire on top of it unless this wire
			// is capped by a conductor, and a non-solid neighbour lets signal come up from the
			// wire below it.
			if (solid && !above) {
				maximum = Math.max(maximum, forest$wire(level, next.above(), pos));
			} else if (!solid) {
				maximum = Math.max(maximum, forest$wire(level, next.below(), pos));
			}
		}
		// Wire loses one level per step: a best neighbour of 15 gives 14, and a maximum of 0 is
		// clamped to 0 instead of -1.
		ci.setReturnValue(Math.max(0, maximum - 1));
	}
}
