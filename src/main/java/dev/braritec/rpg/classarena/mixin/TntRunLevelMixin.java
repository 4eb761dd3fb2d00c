/*
 * Keeps managed TNT run levels free of non-player entities by refusing addFreshEntity at HEAD.
 * Items, projectiles and mobs all get false, and unmanaged levels are untouched.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.TntRunWorld;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
abstract class TntRunLevelMixin {
    /** Only players may be added to a managed TNT run level. */
    @Inject(method = "addFreshEntity", at = @At("HEAD"), cancellable = true)
    private void courseEntity(Entity e, CallbackInfoReturnable<Boolean> ci) {
        if (TntRunWorld.managed((ServerLevel) (Object) this) && !(e instanceof ServerPlayer)) ci.setReturnValue(false);
    }
}
