/*
 * Reports block clicks to TrialService after vanilla finishes handling a use on a block. The hook
 * only observes the result and never changes it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.trial.TrialService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class TrialButtonMixin {
   /**
    * At RETURN the block has already reacted to the click, so the service sees the state after the
    * use.
    */
   @Inject(method = "useItemOn", at = @At("RETURN"))
   private void forest$button(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
      // Off-hand uses and results that do not consume the action never reach TrialService.button,
      // so a passed-on click is not reported.
      if (hand == InteractionHand.MAIN_HAND && callback.getReturnValue().consumesAction()) TrialService.button(player, hit.getBlockPos());
   }
}
