/*
 * At the end of ServerPlayer.addAdditionalSaveData, lets OfficialAdmissionStaging write its stored
 * original state into the same output. Because it runs at TAIL, its data is written after
 * everything vanilla writes.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.official.OfficialAdmissionStaging;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Appends the player's original pre-admission state after vanilla save data. */
@Mixin(ServerPlayer.class)
abstract class OfficialAdmissionSaveMixin {
	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void forest$saveOriginalAdmissionPrivileges(ValueOutput output, CallbackInfo callback) {
		OfficialAdmissionStaging.writeOriginalState((ServerPlayer) (Object) this, output);
	}
}
