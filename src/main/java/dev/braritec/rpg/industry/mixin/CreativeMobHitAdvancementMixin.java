/*
 * Cancels the player-hurt-entity advancement trigger when CreativeMobContexts.progressExcluded
 * reports the hurt entity or the damage source.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.advancements.triggers.PlayerHurtEntityTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerHurtEntityTrigger.class)
abstract class CreativeMobHitAdvancementMixin {
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private void forest$testHit(final ServerPlayer player, final Entity target, final DamageSource source, final float dealt, final float taken, final boolean blocked, final CallbackInfo ci) {
        // Damage amounts and the blocked flag play no part; only the target and source decide.
        if (CreativeMobContexts.progressExcluded(target) || CreativeMobContexts.progressExcluded(source)) ci.cancel();
    }
}
