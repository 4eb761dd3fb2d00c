/*
 * Applies the downed state to shared Player behaviour. A downed player reports not hurt, holds the
 * swimming pose and stops sprinting, and cannot start elytra flight, attack or interact.
 * Interacting with a downed player routes to WoundedService.help as a rescue attempt instead.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.wounded.WoundedService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Player.class, priority = 2700)
abstract class WoundedPlayerMixin {
	@Inject(method = "isHurt", at = @At("HEAD"), cancellable = true)
	private void forest$pauseNaturalRecovery(CallbackInfoReturnable<Boolean> ci) {
		// Reporting not hurt makes vanilla code that regenerates only hurt players skip a downed
		// one.
		if (WoundedService.down((Player) (Object) this)) ci.setReturnValue(false);
	}

	@Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
	private void forest$crawl(CallbackInfo ci) {
		Player player = (Player) (Object) this;
		if (WoundedService.down(player)) {
			// The pose is forced on every pose update and vanilla's own pose choice is skipped,
			// keeping the crawl even where standing would fit.
			player.setPose(Pose.SWIMMING);
			player.setSprinting(false);
			ci.cancel();
		}
	}

	@Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
	private void forest$noFlight(CallbackInfoReturnable<Boolean> ci) {
		if (WoundedService.down((Player) (Object) this)) ci.setReturnValue(false);
	}

	@Inject(method = "attack", at = @At("HEAD"), cancellable = true)
	private void forest$noAttack(Entity target, CallbackInfo ci) {
		Player player = (Player) (Object) this;
		// interrupt runs on every server-side attack, down or not, before the cancel check.
		if (player instanceof ServerPlayer serverPlayer) WoundedService.interrupt(serverPlayer);
		if (WoundedService.down(player)) ci.cancel();
	}

	@Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
	private void forest$rescue(Entity entity, InteractionHand hand, Vec3 hit,
			CallbackInfoReturnable<InteractionResult> ci) {
		Player player = (Player) (Object) this;
		if (WoundedService.down(player)) {
			ci.setReturnValue(InteractionResult.FAIL);
		} else if (entity instanceof Player injured && WoundedService.down(injured)) {
			// Only a failed main-hand attempt shows the hint, and it goes to the action bar
			// because of the true overlay flag.
			if (player instanceof ServerPlayer helper && injured instanceof ServerPlayer victim && !WoundedService.help(helper, victim, hand))
				if (hand == InteractionHand.MAIN_HAND) helper.sendSystemMessage(WoundedService.text("help_hint"), true);
			// SUCCESS is returned even when help fails, so no other entity interaction runs on a
			// downed player.
			ci.setReturnValue(InteractionResult.SUCCESS);
		}
	}
}
