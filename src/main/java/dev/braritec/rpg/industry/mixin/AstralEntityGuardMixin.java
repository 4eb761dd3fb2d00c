/*
 * Three Entity hooks consult AstralRuntime for players. While a projection is active, mounting and
 * portal use are refused. Every removal of a server player calls AstralRuntime.leave.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.AstralRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks mounting and portals during a projection and releases it when the player is removed. */
@Mixin(Entity.class)
abstract class AstralEntityGuardMixin {
    /**
     * Setting false at HEAD skips vanilla riding entirely, so the caller sees a failed mount even
     * when force is true.
     */
    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("HEAD"), cancellable = true)
    private void forest$bodyDoesNotMount(Entity vehicle, boolean force, boolean event, CallbackInfoReturnable<Boolean> ci) {
        if ((Object) this instanceof Player p && AstralRuntime.active(p)) ci.setReturnValue(false);
    }

    /**
     * Refusing portal use here stops a projecting player from changing dimension through a portal.
     */
    @Inject(method = "canUsePortal", at = @At("HEAD"), cancellable = true)
    private void forest$noProjectionPortals(boolean passengers, CallbackInfoReturnable<Boolean> ci) {
        if ((Object) this instanceof Player p && AstralRuntime.active(p)) ci.setReturnValue(false);
    }

    /**
     * This runs for every removal reason and does not check active first, so leave must cope with
     * a player who has no projection.
     */
    @Inject(method = "remove", at = @At("HEAD"))
    private void forest$removed(Entity.RemovalReason why, CallbackInfo ci) {
        if ((Object) this instanceof ServerPlayer p) {
            AstralRuntime.leave(p);
        }
    }
}
