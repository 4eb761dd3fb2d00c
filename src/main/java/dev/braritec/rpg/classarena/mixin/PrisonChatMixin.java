/*
 * Screens chat before it is broadcast. PrisonService.chat returning false cancels the message, and
 * IntrigueGame.routeChat, asked only when the prison allows it, cancels the broadcast by returning
 * true. Both receive the signed text.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.IntrigueGame;
import dev.braritec.rpg.classarena.PrisonService;

import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class PrisonChatMixin {
    @Inject(method = "broadcastChatMessage", at = @At("HEAD"), cancellable = true)
    private void forest$moderate(PlayerChatMessage message, CallbackInfo ci) {
        if (!PrisonService.chat(((ServerGamePacketListenerImpl) (Object) this).getPlayer(), message.signedContent())
                || IntrigueGame.routeChat(((ServerGamePacketListenerImpl) (Object) this).getPlayer(),
                message.signedContent())) ci.cancel();
    }
}
