/*
 * Applies Necromancy.mayTarget inside TargetingConditions.test, so candidate searches reject
 * forbidden attacker–target pairs before any target is set.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.Necromancy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TargetingConditions.class)
abstract class BoneGuardianTargetingMixin {
    @Inject(method = "test", at = @At("HEAD"), cancellable = true)
    private void forest$ownedCandidate(
        ServerLevel level,
        LivingEntity attacker,
        LivingEntity target,
        CallbackInfoReturnable<Boolean> ci
    ) {
        // This only forces false. When mayTarget allows the pair, vanilla test still applies its
        // own checks.
        if (!Necromancy.mayTarget(attacker, target)) ci.setReturnValue(false);
    }
}
