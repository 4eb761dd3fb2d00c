/*
 * Shulker bullets that carry a ballista shot, or are marked invalid through BallistaCarrier,
 * bypass vanilla tick and damage logic; ordinary bullets are untouched. On the server an invalid
 * bullet is discarded and a valid one advances through BallistaProjectiles.anchorTick. Damage is
 * turned into a BallistaProjectiles.breakAnchor call.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.siege.BallistaCarrier;
import dev.braritec.rpg.industry.siege.BallistaProjectiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.projectile.ShulkerBullet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Replaces vanilla ticking and damage handling for shulker bullets used as ballista anchors. */
@Mixin(ShulkerBullet.class)
abstract class BallistaAnchorMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void finiteAnchor(CallbackInfo ci) {
        ShulkerBullet self = (ShulkerBullet) (Object) this;
        BallistaCarrier carrier = (BallistaCarrier) self;
        // Plain shulker bullets return here and keep the full vanilla tick.
        if (carrier.forest$ballistaShot() == null && !carrier.forest$ballistaInvalid()) return;
        if (self.level() instanceof ServerLevel) {
            if (carrier.forest$ballistaInvalid()) self.discard();
            else BallistaProjectiles.anchorTick(self);
        }
        // The cancel also applies on the client, so client copies of an anchor skip the vanilla
        // tick too.
        ci.cancel();
    }

    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void cut(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        ShulkerBullet self = (ShulkerBullet) (Object) this;
        BallistaCarrier carrier = (BallistaCarrier) self;
        // Zero or negative damage returns false without calling breakAnchor. Invalid bullets also
        // go through breakAnchor rather than vanilla hurt, and the returned boolean replaces
        // vanilla's result.
        if (carrier.forest$ballistaShot() != null || carrier.forest$ballistaInvalid())
            cir.setReturnValue(amount > 0F && BallistaProjectiles.breakAnchor(self, source));
    }
}
