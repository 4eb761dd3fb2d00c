/*
 * Watches server-side damage to living entities and ends a server player's active projection with
 * the reason "interrupted" when a hit lands.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.AstralRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Ends an active projection when the player's body takes damage. */
@Mixin(LivingEntity.class)
abstract class AstralBodyDamageMixin {
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void forest$exposedBody(ServerLevel level, DamageSource source, float amount,
                                    CallbackInfoReturnable<Boolean> ci) {
        // This reads the return value at RETURN, so only hits that vanilla actually applied count,
        // and damage that was ignored or blocked leaves the projection running;
        // Boolean.TRUE.equals also treats a null return as no hit.
        if (Boolean.TRUE.equals(ci.getReturnValue())
                && (Object) this instanceof ServerPlayer p && AstralRuntime.active(p)) {
            AstralRuntime.end(p, "interrupted");
        }
    }
}
