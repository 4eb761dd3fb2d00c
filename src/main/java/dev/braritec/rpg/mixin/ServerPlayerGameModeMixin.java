/*
 * After a player's game mode really changes, MmrService records a switch to Creative on the
 * player's profile and FeedbackEligibilityService moves the activity session to the new mode. A
 * call that leaves the mode as it was changes nothing.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.feedback.FeedbackEligibilityService;
import dev.braritec.rpg.mmr.MmrService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerGameModeMixin {
    @Inject(method = "setGameMode", at = @At("RETURN"))
    private void braritecRpg$gameModeChanged(GameType mode, CallbackInfoReturnable<Boolean> callback) {
        if (!callback.getReturnValueZ()) return;
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (mode == GameType.CREATIVE) MmrService.markCreativeUsed(player);
        FeedbackEligibilityService.onGameModeChanged(player, mode);
    }
}
