/*
 * Before ServerPlayer.showEndCredits runs, tells RpgAdvancementService that credits are being
 * shown and whether this is the player's first showing.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.advancement.RpgAdvancementService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerCreditsMixin {
    @Inject(method = "showEndCredits", at = @At("HEAD"))
    private void braritecRpg$awardCreditsJourney(CallbackInfo callbackInfo) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // seenCredits is read at HEAD, before the vanilla body runs, so the flag reflects the
        // state from before this showing.
        RpgAdvancementService.onCreditsShown(player, !player.seenCredits);
    }
}
