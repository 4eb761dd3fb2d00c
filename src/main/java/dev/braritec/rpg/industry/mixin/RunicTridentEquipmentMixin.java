/*
 * Freezes a thrown trident's weapon stack, as viewed for its owner, at the first loyalty read.
 * That snapshot is then served both for loyalty and from getWeaponItem, and it is saved and loaded
 * with the entity so a reloaded trident keeps the same stack.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicCombat;

import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ThrownTrident.class)
abstract class RunicTridentEquipmentMixin {
	/**
	 * EMPTY means no snapshot has been taken yet; once a snapshot is non-empty, it is replaced
	 * only by loading.
	 */
	@Unique private ItemStack forest$launch = ItemStack.EMPTY;
	@ModifyVariable(method = "getLoyaltyFromItem", at = @At("HEAD"), argsOnly = true)
	private ItemStack forest$capture(ItemStack actual) {
		// Captured once, from the first loyalty read, and reused afterwards.
		if (forest$launch.isEmpty()) {
			ThrownTrident trident = (ThrownTrident) (Object) this;
			// The copy keeps later changes to the viewed stack from altering the snapshot.
			forest$launch = RunicCombat.view(actual, trident.getOwner()).copy();
		}
		return forest$launch;
	}
	@Inject(method = "getWeaponItem", at = @At("RETURN"), cancellable = true)
	private void forest$effectsOnly(CallbackInfoReturnable<ItemStack> cir) {
		// Before the first loyalty read, vanilla's weapon stack is returned unchanged.
		if (!forest$launch.isEmpty()) cir.setReturnValue(forest$launch);
	}
	@Inject(method = "readAdditionalSaveData", at = @At("HEAD"))
	private void forest$loadView(ValueInput input, CallbackInfo ci) {
		// Runs at HEAD, so any loyalty read during vanilla's own loading returns the restored
		// snapshot instead of capturing a fresh one. A missing key resets the field to EMPTY.
		forest$launch = input.read("forest_runic_launch", ItemStack.CODEC).orElse(ItemStack.EMPTY);
	}
	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void forest$saveView(ValueOutput output, CallbackInfo ci) {
		if (!forest$launch.isEmpty()) output.store("forest_runic_launch", ItemStack.CODEC, forest$launch);
	}
}
