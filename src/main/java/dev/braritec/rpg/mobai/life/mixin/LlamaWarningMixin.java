/*
 * Lets LlamaDefense intercept a llama's spit. Before the vanilla ranged attack runs, prepare
 * decides on the target, and a true result cancels the spit for that call.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.LlamaDefense;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.Llama;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Llama.class)
abstract class LlamaWarningMixin {
    @Inject(method = "performRangedAttack", at = @At("HEAD"), cancellable = true)
    private void warnedSpit(LivingEntity target, float velocity, CallbackInfo ci) {
        if (LlamaDefense.prepare((Llama) (Object) this, target)) ci.cancel();
    }
}
