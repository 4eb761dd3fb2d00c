/*
 * Adds a second grindstone mode whose output comes from RecoveryRules instead of the vanilla
 * repair. The mode sits in a data slot registered at construction. clickMenuButton flips the mode
 * and recomputes the result, and createResult overwrites the output while recovering. The result
 * slot mixin reaches forest$mayRecover and forest$consumeRecovery through RecoveryAccess.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.workshop.RecoveryAccess;
import dev.braritec.rpg.settlement.workshop.RecoveryRules;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds a recovery mode to the grindstone, toggled with menu button 51 and
 * synced to the client through a data slot (0 = work, 1 = recovery). */
@Mixin(GrindstoneMenu.class)
abstract class GrindstoneRecoveryMixin extends AbstractContainerMenu implements RecoveryAccess {
	@Shadow
	@Final
	private Container repairSlots;
	@Shadow
	@Final
	private Container resultSlots;
	@Shadow
	@Final
	private ContainerLevelAccess access;
	@Shadow
	protected abstract void createResult();

	/**
	 * A standalone slot starts at 0, so every new menu opens in work mode.
	 */
	@Unique
	private final DataSlot forest$mode = DataSlot.standalone();

	protected GrindstoneRecoveryMixin(MenuType<?> type, int id) {
		super(type, id);
	}

	@Inject(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V", at = @At("RETURN"))
	private void forest$sync(int id, Inventory inv, ContainerLevelAccess access, CallbackInfo callback) {
		// Registering the slot at the end of the main constructor lets the menu sync the mode to
		// the client along with its other data slots.
		addDataSlot(forest$mode);
	}

	@Override
	public boolean forest$recovering() {
		return forest$mode.get() == 1;
	}

	@Override
	public boolean forest$mayRecover(Player player) {
		// Client-side players are always allowed, which leaves the real decision to the server's
		// copy of the menu.
		if (!(player instanceof ServerPlayer serverPlayer))
			return true;
		// The player must have this exact menu open, still pass stillValid, and pass both
		// CivicRuntime.allowed and PetService.access at the grindstone position. Without a level
		// position, evaluate yields false.
		return serverPlayer.containerMenu == this && stillValid(player)
				&& access.evaluate((level, pos) -> CivicRuntime.allowed(serverPlayer, pos, false)
						&& PetService.access(serverPlayer, pos), false);
	}


	public boolean clickMenuButton(Player player, int button) {
		// Any other button id, or a refused player, returns false without touching the mode.
		if (button != 51 || !forest$mayRecover(player))
			return false;
		forest$mode.set(forest$recovering() ? 0 : 1);
		// Recomputing before the broadcast makes the output slot already reflect the new mode when
		// the change is sent.
		createResult();
		broadcastChanges();
		return true;
	}

	@Inject(method = "createResult", at = @At("TAIL"))
	private void forest$quote(CallbackInfo callback) {
		if (forest$recovering()) {
			// This runs after vanilla's own result, so in recovery mode the vanilla output is
			// overwritten with the RecoveryRules quote for both inputs.
			resultSlots.setItem(0, RecoveryRules.result(repairSlots.getItem(0), repairSlots.getItem(1)));
			broadcastChanges();
		}
	}

	@Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
	private void forest$guardShift(Player player, int slot, CallbackInfoReturnable<ItemStack> callback) {
		// Slot 2 is the output. Returning an empty stack there stops a refused player from
		// shift-clicking a recovery result out.
		if (forest$recovering() && slot == 2 && !forest$mayRecover(player))
			callback.setReturnValue(ItemStack.EMPTY);
	}

	@Override
	public void forest$consumeRecovery() {
		// Only the first input is cleared; the second input is left in place.
		repairSlots.setItem(0, ItemStack.EMPTY);
		resultSlots.setItem(0, ItemStack.EMPTY);
		broadcastChanges();
	}
}
