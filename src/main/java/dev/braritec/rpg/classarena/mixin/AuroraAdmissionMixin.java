/*
 * Adds one more login check after vanilla's canPlayerLogin has decided. Only when no refusal
 * exists yet does AuroraService judge the player by UUID, and a non-null component becomes the
 * refusal. Order 2000 places it after injectors that use the default order. Vanilla's server-full
 * rejection counts as no refusal where SupporterAdmission.transportSpace lifts it for its queue.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.SupporterAdmission;
import dev.braritec.rpg.official.aurora.AuroraService;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerList.class)
abstract class AuroraAdmissionMixin {
    @Shadow public abstract MinecraftServer getServer();

    @Inject(method = "canPlayerLogin", at = @At("RETURN"), cancellable = true, order = 2_000)
    private void forest$auroraAdmission(
            SocketAddress address,
            NameAndId identity,
            CallbackInfoReturnable<Component> result) {
        // A non-null value is already a refusal, and it is kept as is, unless the supporter queue
        // lifts it.
        if (result.getReturnValue() != null && !SupporterAdmission.transportSpace(getServer(), result.getReturnValue())) return;
        result.setReturnValue(AuroraService.loginDenied(getServer(), identity.id()));
    }
}
