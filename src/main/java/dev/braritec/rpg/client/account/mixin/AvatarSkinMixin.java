/*
 * Routes every client player's skin lookup through AccountClient, which is given the player and
 * the vanilla skin.
 */
package dev.braritec.rpg.client.account.mixin;

import dev.braritec.rpg.client.account.AccountClient;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the account appearance replace the skin returned for a client player.
 */
@Mixin(AbstractClientPlayer.class)
abstract class AvatarSkinMixin {
    /**
     * Injected at RETURN, so the vanilla skin is already computed and can be passed on as the
     * fallback; the return value is always replaced with whatever AccountClient.skin yields.
     */
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void forest$appearance(CallbackInfoReturnable<PlayerSkin> result) {
        result.setReturnValue(AccountClient.skin((AbstractClientPlayer) (Object) this, result.getReturnValue()));
    }
}
