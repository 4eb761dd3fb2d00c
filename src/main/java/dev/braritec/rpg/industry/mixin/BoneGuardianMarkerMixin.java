/*
 * Gives every Skeleton a bone-guardian marker that survives saving. A live BoneGuardian always
 * counts as marked, and save writes the ForestBoneGuardian flag for it. On load the flag sets the
 * orphan field. On the server, the next tick of a flagged skeleton that is not a BoneGuardian
 * discards it without experience.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spell.BoneGuardian;
import dev.braritec.rpg.industry.spell.SummonedSkeletonMarker;

import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Skeleton.class)
abstract class BoneGuardianMarkerMixin implements SummonedSkeletonMarker {
    @Unique
    private boolean forest$orphanedBoneGuardian;

    @Override
    public boolean forest$boneGuardian() {
        // True for BoneGuardian instances regardless of the field, or for any skeleton loaded with
        // the flag.
        return (Object) this instanceof BoneGuardian || forest$orphanedBoneGuardian;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$saveMarker(ValueOutput out, CallbackInfo ci) {
        if (forest$boneGuardian()) out.putBoolean("ForestBoneGuardian", true);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$readMarker(ValueInput in, CallbackInfo ci) {
        // A missing key reads as false, so skeletons saved without the marker stay ordinary.
        forest$orphanedBoneGuardian = in.getBooleanOr("ForestBoneGuardian", false);
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$orphan(CallbackInfo ci) {
        Skeleton self = (Skeleton) (Object) this;
        // Client copies are left alone, and real BoneGuardian instances keep ticking even when
        // flagged.
        if (
            forest$orphanedBoneGuardian
                && !(self instanceof BoneGuardian)
                && !self.level().isClientSide()
        ) {
            self.skipDropExperience();
            self.discard();
            // Cancelling stops the rest of the tick from running on the just-discarded entity.
            ci.cancel();
        }
    }
}
