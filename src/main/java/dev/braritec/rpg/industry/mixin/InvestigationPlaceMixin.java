/*
 * Runs after a block item placement finishes. If the result consumes the action and the placer is
 * a server player, it reports the clicked position to InvestigationService.placed. Failed or
 * passed placements, and placements without a player, are not reported.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.investigation.InvestigationService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
abstract class InvestigationPlaceMixin {
    @Inject(method = "place", at = @At("RETURN")) private void forest$repair(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> ci) {
        if (ci.getReturnValue().consumesAction() && context.getPlayer() instanceof ServerPlayer p) InvestigationService.placed(p, context.getClickedPos());
    }
}
