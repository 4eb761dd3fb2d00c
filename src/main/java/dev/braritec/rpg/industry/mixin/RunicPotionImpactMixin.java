/*
 * Sends the impact of thrown potions that carry runic shot data, or are flagged invalid, to
 * TurretProjectiles.impact instead of vanilla's onHit.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.turret.RunicProjectileCarrier;
import dev.braritec.rpg.industry.turret.TurretProjectiles;

import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractThrownPotion.class)
abstract class RunicPotionImpactMixin {
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void guard(HitResult hit, CallbackInfo ci) {
        AbstractThrownPotion self = (AbstractThrownPotion) (Object) this;
        RunicProjectileCarrier data = (RunicProjectileCarrier) self;
        // Potions with neither a runic shot nor the invalid flag take the vanilla impact path.
        if (data.forest$runicShot() == null && !data.forest$runicInvalid()) return;
        TurretProjectiles.impact(self, hit);
        ci.cancel();
    }
}
