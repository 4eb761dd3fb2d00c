/*
 * Suspends the vanilla Brain of an ancient goat, as reported by its CanonicalProfiles definition,
 * while that goat is engaged with a target. Both Brain.tick and GoatAi.updateActivity inside
 * customServerAiStep are wrapped, and both use the one test, committed, so the two calls are
 * skipped or run together on the same step. Once the target dies, is cleared, or moves beyond 24
 * blocks, vanilla AI resumes on the next step.
 */
package dev.braritec.rpg.creature.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.animal.goat.Goat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Goat.class)
abstract class CanonicalGoatBrainMixin {
    /**
     * True only for a goat whose profile exists and has the ancient trait, with a living target.
     * Distance is compared squared, so a target 20 blocks away gives 400, which is within 576, and
     * counts.
     */
    private static boolean committed(Goat goat) {
        CanonicalProfiles.Definition p = CanonicalProfiles.of(goat);
        LivingEntity target = goat.getTarget();
        return p != null && p.traits().contains("ancient")
                && target != null && target.isAlive()
                && goat.distanceToSqr(target) <= 24.0 * 24.0;
    }

    /** Skips the Brain tick while an ancient goat is committed to a live target within 24 blocks. */
    @WrapOperation(method = "customServerAiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/Brain;tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;)V"))
    private void forest$oneMovementAuthority(Brain<?> brain, ServerLevel level,
            LivingEntity entity, Operation<Void> original) {
        // When the test fails, the original Brain.tick runs with its own arguments unchanged.
        if (!committed((Goat) (Object) this)) {
            original.call(brain, level, entity);
        }
    }

    /** Skips the vanilla activity update under the same condition. */
    @WrapOperation(method = "customServerAiStep", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/animal/goat/GoatAi;updateActivity(Lnet/minecraft/world/entity/animal/goat/Goat;)V"))
    private void forest$oneCombatActivity(Goat goat, Operation<Void> original) {
        if (!committed(goat)) original.call(goat);
    }
}
