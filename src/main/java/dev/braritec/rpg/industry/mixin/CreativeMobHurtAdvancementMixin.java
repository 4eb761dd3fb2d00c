/*
 * Cancels the entity-hurt-player advancement trigger when CreativeMobContexts.progressExcluded
 * reports the damage source. The player here is the victim, so only the source is checked.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.advancements.triggers.EntityHurtPlayerTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityHurtPlayerTrigger.class)
abstract class CreativeMobHurtAdvancementMixin {
    @Inject(method = "trigger", at = @At("HEAD"), cancellable = true)
    private void forest$testHurt(final ServerPlayer player, final DamageSource source, final float dealt, final float taken, final boolean blocked, final CallbackInfo ci) {
        if (CreativeMobContexts.progressExcluded(source)) ci.cancel();
    }
}
