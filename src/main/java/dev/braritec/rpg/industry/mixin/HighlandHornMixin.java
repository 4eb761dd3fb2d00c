/*
 * Adds bard behaviour to InstrumentItem use. With the item in the main hand and a support score in
 * the off hand, the HEAD hook prepares support, starts using the item and asks CombatBard to
 * begin, and it replaces the vanilla use entirely. Otherwise vanilla runs, and the RETURN hook
 * passes consuming uses to highland music and the bard horn service.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.music.BardScore;
import dev.braritec.rpg.industry.music.BardService;
import dev.braritec.rpg.industry.music.CombatBard;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.InstrumentItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InstrumentItem.class)
abstract class HighlandHornMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void forest$support(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> ci) {
        // An off-hand use, or a main-hand use without a support score, falls through to vanilla.
        if (hand != InteractionHand.MAIN_HAND || !BardScore.support(player.getOffhandItem())) return;
        if (player instanceof ServerPlayer serverPlayer)
            BardService.prepareSupport(serverPlayer);
        // This runs for client and server players alike; only a ServerPlayer can then fail
        // CombatBard.begin, which stops the use and returns FAIL.
        player.startUsingItem(hand);
        if (player instanceof ServerPlayer serverPlayer
            && !CombatBard.begin(serverPlayer)) {
            player.stopUsingItem();
            ci.setReturnValue(InteractionResult.FAIL);
            return;
        }
        // Client players and successful starts both get CONSUME without the vanilla body running.
        ci.setReturnValue(InteractionResult.CONSUME);
    }

    @Inject(method = "use", at = @At("RETURN"))
    private void forest$music(Level level, Player player, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> ci) {
        // Only results that consume the action go on to music handling.
        if (!ci.getReturnValue().consumesAction()) return;
        // A support score in the off hand skips this branch, so horn music and study are tied to
        // plain use only.
        if (player instanceof ServerPlayer serverPlayer
            && !BardScore.support(serverPlayer.getOffhandItem())) {
            HighlandStudy.music((ServerPlayer) player);
            BardService.horn(serverPlayer);
        }
    }
}
