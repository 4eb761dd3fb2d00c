/*
 * After each server player tick, runs spawner observation, then the base panel tick, then the base
 * access tick. The order is fixed, so each later step sees what the earlier ones did in the same
 * tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.SpawnerControls;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.BasePanel;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class PermissionStatusMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$status(CallbackInfo ci) {
        SpawnerControls.observe((ServerPlayer) (Object) this);
        BasePanel.tick((ServerPlayer) (Object) this);
        BaseAccess.tick((ServerPlayer) (Object) this);
    }
}
