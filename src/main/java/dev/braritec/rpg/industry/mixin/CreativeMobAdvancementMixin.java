/*
 * Suppresses the killed-entity advancement trigger when CreativeMobContexts.progressExcluded
 * reports the killed entity or the damage source. Cancelling at HEAD means no criterion for that
 * kill is evaluated.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.advancements.triggers.KilledTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KilledTrigger.class)
abstract class CreativeMobAdvancementMixin {
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private void forest$testDoesNotAdvance(final ServerPlayer player, final Entity target, final DamageSource source, final CallbackInfo ci) {
        // Either check alone is enough, so an excluded source stops the trigger even for an
        // ordinary target.
        if (CreativeMobContexts.progressExcluded(target) || CreativeMobContexts.progressExcluded(source)) ci.cancel();
    }
}
