/*
 * Stops a shulker from teleporting while FarmTether.held reports it as held. The teleport attempt
 * returns false before any vanilla logic runs. Shulkers that are not held fall through to normal
 * teleporting.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.FarmTether;

import net.minecraft.world.entity.monster.Shulker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Shulker.class) abstract class ShulkerFarmTetherMixin {
    @Inject(method = "teleportSomewhere", at = @At("HEAD"), cancellable = true)
    private void forest$bound(CallbackInfoReturnable<Boolean> ci) {
        if (FarmTether.held((Shulker) (Object) this)) ci.setReturnValue(false);
    }
}
