/*
 * Screens chat before it is broadcast. PrisonService.chat returning false cancels the message, and
 * IntrigueGame.routeChat, asked only when the prison allows it, cancels the broadcast by returning
 * true. Both receive the signed text. The sender name of a broadcast message is decorated by
 * SupporterService.decorate.
 */
package dev.braritec.rpg.classarena.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.braritec.rpg.classarena.IntrigueGame;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.SupporterService;

import net.minecraft.network.chat.ChatType;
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

    @ModifyExpressionValue(method = "broadcastChatMessage", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/chat/ChatType;bind(Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/network/chat/ChatType$Bound;"))
    private ChatType.Bound forest$supporterName(ChatType.Bound bound) {
        return SupporterService.decorate(((ServerGamePacketListenerImpl) (Object) this).getPlayer(), bound);
    }
}
