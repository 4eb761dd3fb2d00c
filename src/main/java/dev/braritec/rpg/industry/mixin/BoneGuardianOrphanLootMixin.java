/*
 * Makes marked bone guardians leave no trace on death. die is replaced by a discard with no
 * experience, and dropAllDeathLoot is cancelled. The marker comes from SummonedSkeletonMarker,
 * which the Skeleton mixin implements.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.SummonedSkeletonMarker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class BoneGuardianOrphanLootMixin {
    @Inject(method = "die", at = @At("HEAD"), cancellable = true)
    private void forest$noOrphanDeath(DamageSource source, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Unmarked entities, and every entity that does not implement the marker, die normally.
        if (
            self instanceof SummonedSkeletonMarker marker
                && marker.forest$boneGuardian()
        ) {
            self.skipDropExperience();
            self.discard();
            ci.cancel();
        }
    }

    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void forest$noManifestationLoot(
        ServerLevel level,
        DamageSource source,
        CallbackInfo ci
    ) {
        // Because die is already cancelled for these entities, this guard matters only where
        // dropAllDeathLoot is called without going through die.
        if (
            this instanceof SummonedSkeletonMarker marker
                && marker.forest$boneGuardian()
        ) ci.cancel();
    }
}
