/*
 * Patches the grindstone's anonymous output slot so recovery mode is enforced at pickup and at
 * take. While recovering, pickup needs forest$mayRecover, and taking the result runs
 * forest$consumeRecovery instead of vanilla's take handling.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.workshop.RecoveryAccess;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.world.inventory.GrindstoneMenu$4")
abstract class GrindstoneRecoverySlotMixin extends Slot {
	// Outer-instance field of the anonymous result slot, shadowed by its synthetic name.
	@Shadow
	@Final
	GrindstoneMenu this$0;

	protected GrindstoneRecoverySlotMixin(Container container, int index, int x, int y) {
		super(container, index, x, y);
	}

	@Override
	public boolean mayPickup(Player player) {
		// In work mode this returns true without any further check.
		return !((RecoveryAccess) this$0).forest$recovering() || ((RecoveryAccess) this$0).forest$mayRecover(player);
	}

	@Inject(method = "onTake", at = @At("HEAD"), cancellable = true)
	private void forest$take(Player player, ItemStack result, CallbackInfo callback) {
		RecoveryAccess mode = (RecoveryAccess) this$0;
		// Cancelling means vanilla's onTake does not run for a recovery take. consumeRecovery
		// clears the first input and the output instead.
		if (mode.forest$recovering()) {
			mode.forest$consumeRecovery();
			callback.cancel();
		}
	}
}
