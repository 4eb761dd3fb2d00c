/*
 * Hooks PistonBaseBlock so a piston move can be refused at claim boundaries and catalogued block
 * entities can travel with it. Each moveBlocks call runs in order: reset and extension check at
 * HEAD, retraction check when the structure resolver is built, payload attachment as each moved
 * block entity is set, and finish with the move's result at RETURN. isPushable is changed so
 * catalogued block-entity states are no longer rejected just for having a block entity.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.piston.BlockEntityPistonMoveService;
import dev.braritec.rpg.piston.MovableBlockEntityCatalog;
import dev.braritec.rpg.territory.PistonProtectionService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.PistonType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks piston moves across protected boundaries and carries catalogued
 * block entities through vanilla piston moves.
 */
@Mixin(PistonBaseBlock.class)
abstract class PistonBaseBlockMixin {
	@Inject(method = "moveBlocks", at = @At("HEAD"), cancellable = true)
	private void braritecRpg$protectClaimBoundaries(
		Level level,
		BlockPos pistonPos,
		Direction pistonDirection,
		boolean extending,
		CallbackInfoReturnable<Boolean> cir
	) {
		// Reset comes before any refusal, so every move starts from the service's reset state even
		// if it is cancelled here.
		BlockEntityPistonMoveService.reset();
		// Only extensions are checked at HEAD. Retractions are checked later, once the head has
		// been removed.
		if (extending
			&& !PistonProtectionService.allows(
				level,
				pistonPos,
				pistonDirection,
				true
			)) {
			// Returning false cancels the move. Cancelling at HEAD also skips the RETURN hook, so
			// finish is not called for this move.
			cir.setReturnValue(false);
		}
	}

	@Inject(
		method = "moveBlocks",
		at = @At(
			value = "NEW",
			target = "net/minecraft/world/level/block/piston/PistonStructureResolver"
		),
		cancellable = true
	)
	private void braritecRpg$prepareRetractionAfterHeadRemoval(
		Level level,
		BlockPos pistonPos,
		Direction pistonDirection,
		boolean extending,
		CallbackInfoReturnable<Boolean> cir
	) {
		// The final argument is false here and true in the extension check, telling the protection
		// service which direction of move it is judging.
		if (!extending && !PistonProtectionService.allows(
			level,
			pistonPos,
			pistonDirection,
			false
		)) {
			// Vanilla has already removed the head; put it back before refusing the retraction.
			BlockState pistonState = level.getBlockState(pistonPos);
			// The restored head must match the piston's kind, so a sticky piston gets a sticky
			// head.
			PistonType type = pistonState.is(Blocks.STICKY_PISTON)
				? PistonType.STICKY
				: PistonType.DEFAULT;
			BlockState head = Blocks.PISTON_HEAD.defaultBlockState()
				.setValue(PistonHeadBlock.FACING, pistonDirection)
				.setValue(PistonHeadBlock.TYPE, type);
			// UPDATE_ALL both updates neighbours and sends the change to clients, so players see the
			// head come back.
			level.setBlock(pistonPos.relative(pistonDirection), head, Block.UPDATE_ALL);
			cir.setReturnValue(false);
		}
	}

	@Redirect(
		method = "isPushable",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/block/state/BlockState;hasBlockEntity()Z"
		)
	)
	private static boolean braritecRpg$allowCataloguedBlockEntity(BlockState state) {
		// Vanilla refuses to push states with a block entity. This keeps that refusal except for
		// states the catalog may move. A catalogued chest-like state therefore answers false and
		// can be pushed.
		return state.hasBlockEntity() && !MovableBlockEntityCatalog.isPotentiallyMovable(state);
	}

	@Redirect(
		method = "moveBlocks",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/world/level/Level;setBlockEntity(Lnet/minecraft/world/level/block/entity/BlockEntity;)V"
		)
	)
	private void braritecRpg$attachCapturedPayload(Level level, BlockEntity blockEntity) {
		// The captured payload is attached before the block entity is put into the level, so it is
		// present once placement happens.
		BlockEntityPistonMoveService.attachPayload(level, blockEntity);
		level.setBlockEntity(blockEntity);
	}

	@Inject(method = "moveBlocks", at = @At("RETURN"))
	private void braritecRpg$finishBlockEntityTransaction(
		Level level,
		BlockPos pistonPos,
		Direction pistonDirection,
		boolean extending,
		CallbackInfoReturnable<Boolean> cir
	) {
		// The move's boolean result decides how the service completes or abandons what it captured
		// during this move.
		BlockEntityPistonMoveService.finish(cir.getReturnValue());
	}
}
