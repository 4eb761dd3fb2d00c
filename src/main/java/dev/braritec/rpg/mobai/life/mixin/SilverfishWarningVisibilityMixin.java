/*
 * Keeps a waiting body hidden: after LivingEntity recomputes its invisibility from effects, any
 * entity that InfestationEmergence reports as waiting is forced back to invisible. This applies to
 * every LivingEntity.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.InfestationEmergence;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class SilverfishWarningVisibilityMixin {
    @Inject(method = "updateInvisibilityStatus", at = @At("RETURN"))
    private void forest$keepDormantBodyHidden(CallbackInfo ci) {
        if (InfestationEmergence.waiting(this))
            ((LivingEntity) (Object) this).setInvisible(true);
    }
}
