/*
 * Before vanilla handles a block interaction, passes the client instance and the block hit to
 * CalibratedHopperOverlay.captureBlockUse. The hook never changes or cancels the result, and since
 * it runs first it sees every use attempt, whatever the outcome.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.hopper.CalibratedHopperOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiPlayerGameMode.class)
abstract class MultiPlayerGameModeHopperTargetMixin {

	@Inject(method = "useItemOn", at = @At("HEAD"))
	private void braritec$captureHopper(LocalPlayer player, InteractionHand hand,
			BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
		CalibratedHopperOverlay.captureBlockUse(Minecraft.getInstance(), hit);
	}

}
