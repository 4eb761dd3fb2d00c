/*
 * Records blocks that a server player places with a block item, after vanilla placement has
 * returned.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.ProfessionActions;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
abstract class ProfessionPlacementMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void forest$recordPlacement(BlockPlaceContext c, CallbackInfoReturnable<InteractionResult> ci) {
        // Credits only when placement consumed the action and the clicked position now holds this
        // item's block, so a failed placement, or a position holding something else, records
        // nothing. The state passed on is the one read back from the level after placement.
        if (ci.getReturnValue().consumesAction() && c.getPlayer() instanceof ServerPlayer p && c.getLevel().getBlockState(c.getClickedPos()).is(((BlockItem) (Object) this).getBlock()))
            ProfessionActions.placed(p, c.getClickedPos(), c.getLevel().getBlockState(c.getClickedPos()));
    }
}
