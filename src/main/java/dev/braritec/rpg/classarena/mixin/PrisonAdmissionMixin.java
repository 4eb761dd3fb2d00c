/*
 * Runs before vanilla's login checks and asks PrisonService about the player's UUID. A non-null
 * reason is returned at once as the login refusal, which also skips the RETURN-point Aurora check
 * on the same method.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.PrisonService;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
abstract class PrisonAdmissionMixin {
    @Inject(method = "canPlayerLogin", at = @At("HEAD"), cancellable = true)
    private void forest$ban(SocketAddress address, NameAndId player, CallbackInfoReturnable<Component> ci) {
        Component reason = PrisonService.login(player.id());
        if (reason != null) ci.setReturnValue(reason);
    }
}
