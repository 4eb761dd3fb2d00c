/*
 * Runs at the end of every living entity tick but acts only on armor stands, because the injection
 * targets LivingEntity. For each stand it calls ShipService.tick, ShipDeck.clientTick and
 * ShipService.updateBox in that order.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipDeck;
import dev.braritec.rpg.industry.naval.ShipService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Advances ship state each tick for armor stand roots. */
@Mixin(LivingEntity.class)
abstract class ShipCarrierTickMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$sail(CallbackInfo ci) {
        if ((Object) this instanceof ArmorStand root) {
            ShipService.tick(root);
            ShipDeck.clientTick(root);
            ShipService.updateBox(root);
        }
    }
}
