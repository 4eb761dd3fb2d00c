/*
 * Lets TurretProjectiles.beforeTick run before every tick of a throwable that carries runic shot
 * data or is flagged invalid, and skip that tick when it returns false.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.turret.RunicProjectileCarrier;
import dev.braritec.rpg.industry.turret.TurretProjectiles;

import net.minecraft.world.entity.projectile.ThrowableProjectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrowableProjectile.class)
abstract class RunicPotionMotionMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void guard(CallbackInfo ci) {
        ThrowableProjectile self = (ThrowableProjectile) (Object) this;
        RunicProjectileCarrier data = (RunicProjectileCarrier) self;
        // Ordinary projectiles never call beforeTick. For marked ones, a true result lets
        // vanilla's tick continue as usual.
        if ((data.forest$runicShot() != null || data.forest$runicInvalid()) && !TurretProjectiles.beforeTick(self)) ci.cancel();
    }
}
