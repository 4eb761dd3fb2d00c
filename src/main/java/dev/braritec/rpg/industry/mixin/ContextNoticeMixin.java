/*
 * Changes outgoing system messages on the server. Overlay messages pass through
 * ContextNotices.decorate for the receiving player before the original send, and chat messages
 * pass through unchanged. A hook at the end of each player tick lets ContextNotices update
 * per-player state.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.permissions.ContextNotices;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ContextNoticeMixin {
    @WrapMethod(method = "sendSystemMessage(Lnet/minecraft/network/chat/Component;Z)V")
    private void forest$overlay(
        final Component message,
        final boolean overlay,
        final Operation<Void> original
    ) {
        // Only the overlay flag decides whether decoration applies; the flag itself is forwarded
        // unchanged.
        original.call(overlay ? ContextNotices.decorate((ServerPlayer)(Object)this, message) : message, overlay);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$notices(final CallbackInfo ci) {
        ContextNotices.tick((ServerPlayer)(Object)this);
    }
}
