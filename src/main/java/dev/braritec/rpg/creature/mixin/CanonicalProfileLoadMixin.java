/*
 * Hands every mob to CanonicalProfiles.installRuntime after it reads its saved data. Because the
 * hook sits at TAIL, the mob's own saved fields are already loaded when installRuntime runs.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.bestiary.CanonicalProfiles;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class CanonicalProfileLoadMixin {
    /** Reinstalls the runtime profile once save data has been read. */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$profileRuntimeOnly(ValueInput input, CallbackInfo ci) {
        CanonicalProfiles.installRuntime((Mob) (Object) this);
    }
}
