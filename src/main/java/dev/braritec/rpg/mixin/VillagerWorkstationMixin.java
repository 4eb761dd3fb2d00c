/*
 * Turns a specific player interaction with a villager into a workstation inspection instead of
 * trading. When VillagerWorkstationInspection.requested agrees and the player is in the same level
 * within reach, the interaction is claimed. The server shows the inspection at most once per
 * cooldown, which is tracked in a per-villager tick field.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.mobai.VillagerWorkstationInspection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
abstract class VillagerWorkstationMixin {
	/**
	 * Villager tick count from which the next inspection may be shown; it starts at 0, so the
	 * first request is always eligible.
	 */
	@Unique
	private int forest$nextWorkstationInspection;

	@Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
	private void forest$inspectStation(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> result) {
		if (!VillagerWorkstationInspection.requested(player, hand)) {
			return;
		}

		Villager villager = (Villager) (Object) this;
		// Squared distance: 6.5 blocks
		if (player.level() != villager.level() || player.distanceToSqr(villager) > 42.25D) {
			return;
		}

		// At most one inspection per 20 ticks for this villager
		if (player instanceof ServerPlayer serverPlayer && villager.tickCount >= forest$nextWorkstationInspection) {
			forest$nextWorkstationInspection = villager.tickCount + 20;
			VillagerWorkstationInspection.show(villager, serverPlayer);
		}
		// SUCCESS is returned even when the cooldown suppresses the display, so vanilla trading
		// never opens for an inspection request.
		result.setReturnValue(InteractionResult.SUCCESS);
	}
}
