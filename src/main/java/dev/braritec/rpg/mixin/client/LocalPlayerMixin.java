/*
 * Hooks the client-side sprint check at its start, and forces it to return false when the player's
 * energy data reports exhaustion or a level of zero or below.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Impide el sprint en el cliente cuando el jugador está agotado o sin energía, salvo en
 * creativo, espectador, montado, planeando o nadando.
 */
@Mixin(LocalPlayer.class)
abstract class LocalPlayerMixin {

	@Inject(method = "isSprintingPossible(Z)Z", at = @At("HEAD"), cancellable = true)
	private void braritecRpg$requireEnergyToSprint(boolean enoughImpulse,
			CallbackInfoReturnable<Boolean> callback) {
		final LocalPlayer player = (LocalPlayer) (Object) this;
		if (player.isCreative() || player.isSpectator() || player.isPassenger()
				|| player.isFallFlying() || player.isSwimming()) {
			// Returning without setting a value lets the vanilla check run unchanged, so in these
			// states energy never blocks sprinting.
			return;
		}
		final PlayerEnergyData energy = PlayerEnergyAttachments.get(player);
		// Either condition alone is enough: a level of exactly 0 blocks sprinting even when the
		// exhausted flag is not set.
		if (energy.exhausted() || energy.energyLevel() <= 0) {
			callback.setReturnValue(false);
		}
	}

}
