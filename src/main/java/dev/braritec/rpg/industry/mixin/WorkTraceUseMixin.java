/*
 * Gives WorkRunes first say on every server-side item use. A non-null result from WorkRunes.use
 * replaces the vanilla outcome and skips vanilla handling, while null lets vanilla useItem run as
 * usual.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.WorkRunes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class WorkTraceUseMixin {
	@Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
	private void forest$rememberedRoute(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
			CallbackInfoReturnable<InteractionResult> cir) {
		InteractionResult result = WorkRunes.use(player, stack, hand);
		// This runs at HEAD, before any vanilla checks, so the rune result wins whenever it is
		// non-null.
		if (result != null) cir.setReturnValue(result);
	}
}
