/*
 * Intercepts BrushItem.useOn, the block-targeted use, and lets ShipService.openFromDeck claim it
 * with SUCCESS_SERVER. When it declines, normal brushing continues, so this and the air-use hook
 * together cover both ways of using a brush.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipService;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Opens the ship deck when a brush is used on a block. */
@Mixin(BrushItem.class)
abstract class ShipDeckBrushMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void forest$aboard(UseOnContext context, CallbackInfoReturnable<InteractionResult> ci) {
        if (ShipService.openFromDeck(context.getPlayer(), context.getHand()))
            ci.setReturnValue(InteractionResult.SUCCESS_SERVER);
    }
}
