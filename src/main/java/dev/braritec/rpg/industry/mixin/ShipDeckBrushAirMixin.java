/*
 * Intercepts the generic Item.use, the use without a targeted block, so a brush can open the ship
 * deck through ShipService.openFromDeck.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipService;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Opens the ship deck when a brush is used in the air. */
@Mixin(Item.class)
abstract class ShipDeckBrushAirMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void forest$aboardAir(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> ci) {
        // The instanceof check is needed because the injection targets every Item; when
        // openFromDeck returns false, the normal use proceeds.
        if ((Object) this instanceof BrushItem && ShipService.openFromDeck(player, hand))
            ci.setReturnValue(InteractionResult.SUCCESS_SERVER);
    }
}
