/*
 * Makes a silverfish that InfestationEmergence reports as waiting ignore damage. hurtServer
 * returns false before any vanilla handling unless the damage type is tagged to bypass
 * invulnerability, so such sources still hurt it.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.InfestationEmergence;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Silverfish;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Silverfish.class)
abstract class SilverfishWarningDamageMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void forest$dormantBeforeEmerging(ServerLevel level, DamageSource source, float amount,
                                              CallbackInfoReturnable<Boolean> cir) {
        // Passes the mixin instance itself, which at runtime is the Silverfish being hurt.
        if (InfestationEmergence.waiting(this)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) cir.setReturnValue(false);
    }
}
