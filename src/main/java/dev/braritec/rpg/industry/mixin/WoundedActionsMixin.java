/*
 * Stops block use, item use, block breaking and mining for players that WoundedService reports as
 * down. Item and block use are wrapped, so a downed player gets FAIL without the original method
 * running. Breaking and mining first call interrupt on the player, whether or not they are down,
 * and then cancel if the player is down.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.wounded.WoundedService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayerGameMode.class, priority = 3000)
abstract class WoundedActionsMixin {
	/**
	 * The shadowed game-mode owner, used by the injects whose targets take no player argument.
	 */
	@Shadow @Final protected ServerPlayer player;

	/**
	 * Wrapping the whole method means no part of useItemOn runs while the player is down.
	 */
	@WrapMethod(method = "useItemOn")
	private InteractionResult forest$noBlockUse(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
			BlockHitResult hit, Operation<InteractionResult> original) {
		return WoundedService.down(player) ? InteractionResult.FAIL
				: original.call(player, level, stack, hand, hit);
	}

	@WrapMethod(method = "useItem")
	private InteractionResult forest$noItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
			Operation<InteractionResult> original) {
		return WoundedService.down(player) ? InteractionResult.FAIL : original.call(player, level, stack, hand);
	}

	@Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
	private void forest$noBreak(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
		// interrupt is called before the down check, so every break attempt reaches it, even from
		// a player who is not down.
		WoundedService.interrupt(player);
		if (WoundedService.down(player)) ci.setReturnValue(false);
	}

	@Inject(method = "handleBlockBreakAction", at = @At("HEAD"), cancellable = true)
	private void forest$noMining(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int height,
			int sequence, CallbackInfo ci) {
		WoundedService.interrupt(player);
		// Cancelling at HEAD drops the whole action, whether it starts, aborts or stops mining.
		if (WoundedService.down(player)) ci.cancel();
	}
}
