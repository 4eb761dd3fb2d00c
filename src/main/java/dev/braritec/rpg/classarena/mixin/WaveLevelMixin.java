/*
 * Hooks the start of ServerLevel.addFreshEntity so every entity about to join a server level is
 * first checked by WaveDefense.entityAllowed. A refused entity is not added, and the call returns
 * false to whatever tried to spawn it.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.WaveDefense;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Rejects entity spawns that the wave defense does not allow in this level. */
@Mixin(ServerLevel.class)
abstract class WaveLevelMixin {
    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void spawn(Entity e, CallbackInfoReturnable<Boolean> ci) {
        if (!WaveDefense.entityAllowed((ServerLevel) (Object) this, e)) ci.setReturnValue(false);
    }
}
