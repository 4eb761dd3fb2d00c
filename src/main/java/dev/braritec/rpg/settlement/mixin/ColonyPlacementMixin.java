/*
 * Hooks block-item placement at both ends. Before placing, a server-side check against
 * ColonyCommit.blocks refuses the clicked position outright. After placing, a placement that
 * consumed the action and came from a server player is reported to ColonyRuntime.manualBlock.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
abstract class ColonyPlacementMixin {
	@Inject(method = "place", at = @At("HEAD"), cancellable = true)
	private void fenceReceipt(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> callback) {
		// Client levels skip the check. Setting FAIL at HEAD cancels the vanilla method, so no
		// block is placed and the item is not used.
		if (context.getLevel() instanceof ServerLevel level
				&& ColonyCommit.blocks(level, context.getClickedPos()))
			callback.setReturnValue(InteractionResult.FAIL);
	}

	@Inject(method = "place", at = @At("RETURN"))
	private void privatePlacement(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> callback) {
		// Only placements that consumed the action are recorded, so a FAIL set by the head hook
		// above never reaches manualBlock.
		if (callback.getReturnValue().consumesAction() && context.getPlayer() instanceof ServerPlayer player)
			ColonyRuntime.manualBlock(player, context.getClickedPos());
	}
}
