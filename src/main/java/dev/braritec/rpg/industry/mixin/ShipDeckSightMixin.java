/*
 * Runs after LivingEntity.hasLineOfSight and turns a visible result into not visible when
 * ShipDeck.ray finds a hull between the two entities' eye positions.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipDeck;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks line of sight that passes through a ship hull. */
@Mixin(LivingEntity.class)
abstract class ShipDeckSightMixin {
    @Inject(method = "hasLineOfSight(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/level/ClipContext$Block;Lnet/minecraft/world/level/ClipContext$Fluid;D)Z",
            at = @At("RETURN"), cancellable = true)
    private void forest$hull(Entity target, ClipContext.Block block, ClipContext.Fluid fluid,
                             double eyeHeight, CallbackInfoReturnable<Boolean> ci) {
        LivingEntity source = (LivingEntity) (Object) this;
        // Checks only positive results and only within one level. The ray always runs eye to eye,
        // whatever the eyeHeight argument, and any non-null result counts as blocked.
        if (ci.getReturnValueZ() && source.level() == target.level() &&
            ShipDeck.ray(source.level(), source.getEyePosition(), target.getEyePosition()) != null)
            ci.setReturnValue(false);
    }
}
