/*
 * Brackets ServerPlayer.die with DeathRemainsService calls: beginDeath at HEAD, before any vanilla
 * death handling, and finishDeath at TAIL once that handling has completed. The two calls must
 * keep this order.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.death.DeathRemainsService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerDeathCompassMixin {

    @Inject(method = "die", at = @At("HEAD"))
    private void braritecRpg$beginDeath(DamageSource source, CallbackInfo ci) {
        DeathRemainsService.beginDeath((ServerPlayer) (Object) this);
    }

    /**
     * TAIL is reached only when die returns normally, so finishDeath is skipped if the death
     * handling throws.
     */
    @Inject(method = "die", at = @At("TAIL"))
    private void braritecRpg$pointRecoveryCompassAtRemains(DamageSource source, CallbackInfo ci) {
        DeathRemainsService.finishDeath((ServerPlayer) (Object) this);
    }
}
