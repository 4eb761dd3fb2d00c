/*
 * Restores carried block-entity data when a moving piston block lands, on both completion paths:
 * the static tick and the forced finalTick. Each path stages at HEAD, before vanilla removes the
 * moving entity. Restore runs right after vanilla places the final block and again at the end of
 * the method. The finalTick hooks require the entity to have a level.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.piston.BlockEntityPistonMoveService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stages and restores carried block-entity data around vanilla's moving-block
 * completion in both the regular and the forced path.
 */
@Mixin(PistonMovingBlockEntity.class)
abstract class PistonMovingBlockEntityMixin {
	@Inject(method = "tick", at = @At("HEAD"))
	private static void braritecRpg$stageBeforeVanillaRemoval(
		Level level,
		BlockPos pos,
		BlockState state,
		PistonMovingBlockEntity moving,
		CallbackInfo callback
	) {
		// Staging has to happen before vanilla's tick removes the moving block entity, since
		// restore later needs what was staged from it.
		BlockEntityPistonMoveService.stageRestore(level, moving);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private static void braritecRpg$restoreAfterTick(
		Level level,
		BlockPos pos,
		BlockState state,
		PistonMovingBlockEntity moving,
		CallbackInfo callback
	) {
		// This end-of-tick restore catches ticks that finish without reaching the matched setBlock
		// call.
		BlockEntityPistonMoveService.restore(level, moving);
	}

	@Inject(
		method = "tick",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z",
			shift = At.Shift.AFTER
		)
	)
	private static void braritecRpg$restoreImmediatelyAfterPlacement(
		Level level,
		BlockPos pos,
		BlockState state,
		PistonMovingBlockEntity moving,
		CallbackInfo callback
	) {
		// Runs right after the final block is placed, so the carried data reaches the new block
		// entity in the same tick it appears.
		BlockEntityPistonMoveService.restore(level, moving);
	}

	@Inject(method = "finalTick", at = @At("HEAD"))
	private void braritecRpg$stageBeforeForcedRemoval(CallbackInfo callback) {
		PistonMovingBlockEntity moving = (PistonMovingBlockEntity) (Object) this;
		// finalTick can run on an entity without a level. Such entities are neither staged nor
		// restored.
		if (moving.getLevel() != null) {
			BlockEntityPistonMoveService.stageRestore(moving.getLevel(), moving);
		}
	}

	@Inject(method = "finalTick", at = @At("TAIL"))
	private void braritecRpg$restoreAfterForcedCompletion(CallbackInfo callback) {
		PistonMovingBlockEntity moving = (PistonMovingBlockEntity) (Object) this;
		if (moving.getLevel() != null) {
			BlockEntityPistonMoveService.restore(moving.getLevel(), moving);
		}
	}

	@Inject(
		method = "finalTick",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;setBlockAndUpdate(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z",
			shift = At.Shift.AFTER
		)
	)
	private void braritecRpg$restoreImmediatelyAfterForcedPlacement(CallbackInfo callback) {
		PistonMovingBlockEntity moving = (PistonMovingBlockEntity) (Object) this;
		if (moving.getLevel() != null) {
			// Same as the regular path, but after setBlockAndUpdate, the placement call finalTick
			// uses.
			BlockEntityPistonMoveService.restore(moving.getLevel(), moving);
		}
	}
}
