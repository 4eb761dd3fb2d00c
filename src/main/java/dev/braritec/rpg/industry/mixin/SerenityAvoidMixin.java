/*
 * Changes the outcome of AvoidEntityGoal.canUse after vanilla has decided. An animal that would
 * flee a server player stays put instead when that player has a positive Serenity grade and is
 * moving quietly.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.MasterPreparations;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets players with Mastery of Serenity approach calm animals without them fleeing. */
@Mixin(AvoidEntityGoal.class)
abstract class SerenityAvoidMixin {
    @Shadow @Final protected PathfinderMob mob;
    @Shadow protected LivingEntity toAvoid;
    @Inject(method = "canUse", at = @At("RETURN"), cancellable = true)
    private void forest$quietApproach(CallbackInfoReturnable<Boolean> result) {
        // Acts only when vanilla already chose to flee, the mob is an Animal and what it avoids is
        // a server player.
        if (!result.getReturnValueZ() || !(mob instanceof Animal) || !(toAvoid instanceof ServerPlayer p)) return;
        // 64.0 is a squared distance, so the player must be within 8 blocks and in view; an animal
        // with a target or a recent attacker keeps fleeing.
        if (mob.getTarget() != null || mob.getLastHurtByMob() != null ||
            mob.distanceToSqr(p) > 64.0 || !mob.hasLineOfSight(p)) return;
        // Sprinting or using an item cancels the calm effect even with a positive grade.
        if (MasterPreparations.grade(p, MasterPreparations.Kind.SERENITY) <= 0 ||
            p.isSprinting() || p.isUsingItem()) return;
        result.setReturnValue(false);
    }
}
