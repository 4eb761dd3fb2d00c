/*
 * After a server explosion has hurt entities, the explosion is handed to ShipService.blast, so
 * ships see each blast after vanilla entity damage is done.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipService;

import net.minecraft.world.level.ServerExplosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Passes each explosion to the ship service after entities are hurt. */
@Mixin(ServerExplosion.class)
abstract class ShipExplosionMixin {
    @Inject(method = "hurtEntities", at = @At("TAIL"))
    private void forest$hullBlast(CallbackInfo ci) {
        ShipService.blast((ServerExplosion) (Object) this);
    }
}
