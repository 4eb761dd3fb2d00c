/*
 * Filters the vibrations that listeners receive from potent sulfur blocks according to beacon
 * territory. Only events whose affected state is potent sulfur are examined. For those,
 * BeaconTerritoryBoundary checks the event source against the listener's current position, and a
 * refusal makes handleGameEvent return false without running.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.territory.BeaconTerritoryBoundary;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.vibrations.VibrationSystem;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VibrationSystem.Listener.class)
abstract class VibrationListenerTerritoryMixin {
	@Inject(method = "handleGameEvent", at = @At("HEAD"), cancellable = true)
	private void braritecRpg$protectPotentSulfurVibration(
			ServerLevel level,
			Holder<GameEvent> event,
			GameEvent.Context context,
			Vec3 source,
			CallbackInfoReturnable<Boolean> callback) {
		// Events with no affected block state, or with any other block, go through vanilla
		// handling unchanged.
		if (context.affectedState() == null || !context.affectedState().is(Blocks.POTENT_SULFUR)) {
			return;
		}

		Optional<Vec3> listener = ((VibrationSystem.Listener) (Object) this).getListenerSource().getPosition(level);
		// A listener without a position lets the event through, as does a positive boundary check.
		if (listener.isPresent() && !BeaconTerritoryBoundary.allowsGeyserVibration(level, source, listener.get())) {
			callback.setReturnValue(false);
		}
	}
}
