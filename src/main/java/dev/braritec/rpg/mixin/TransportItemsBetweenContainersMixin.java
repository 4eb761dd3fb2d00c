/*
 * Adjusts the item-transport behavior used between containers and reports copper golem trips to
 * CopperGolemMemoryService. The two constant changes apply to every mob running the behavior. The
 * pickup and deposit hooks act only on copper golems and read the shadowed target to learn which
 * container is involved. A deposit can be vetoed at its start by allowsDeposit.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.copper.CopperGolemMemoryService;

import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.entity.animal.golem.CopperGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TransportItemsBetweenContainers.class)
abstract class TransportItemsBetweenContainersMixin {
	/**
	 * The container the behavior is currently working with; it can be null, so every use checks it
	 * first.
	 */
	@Shadow
	private TransportItemsBetweenContainers.TransportItemTarget target;

	/**
	 * Raises the vanilla limit of 10 in setVisitedBlockPos to 128. Because require = 1, mixin
	 * application fails if that constant is not found.
	 */
	@ModifyConstant(method = "setVisitedBlockPos", constant = @Constant(intValue = 10), require = 1)
	private int braritec$expandCopperGolemVisitedLimit(int vanillaLimit) {
		return 128;
	}

	/**
	 * Replaces 16 with 1 in pickupItemFromContainer, so each pickup takes at most one item.
	 */
	@ModifyConstant(method = "pickupItemFromContainer", constant = @Constant(intValue = 16), require = 1)
	private static int braritec$carryOneItemPerTrip(int vanillaLimit) {
		return 1;
	}

	@Inject(method = "pickUpItems", at = @At("RETURN"))
	private void braritec$recordPickup(PathfinderMob mob, Container source, CallbackInfo ci) {
		// Records only when the golem actually holds something after the pickup, using the target
		// position as the source container.
		if (mob instanceof CopperGolem golem && target != null && !golem.getMainHandItem().isEmpty()) {
			CopperGolemMemoryService.recordPickup(golem, target.pos(), golem.getMainHandItem());
		}
	}

	@Inject(method = "putDownItem", at = @At("HEAD"), cancellable = true)
	private void braritec$guardTerritory(PathfinderMob mob, Container destination, CallbackInfo ci) {
		// Cancelling at HEAD skips the whole deposit when the service rejects the target
		// container.
		if (mob instanceof CopperGolem golem
			&& target != null
			&& !CopperGolemMemoryService.allowsDeposit(golem, target.pos())) {
			ci.cancel();
		}
	}

	/**
	 * The hand is not checked here, so recordDeposit is called for every copper golem returning
	 * from putDownItem.
	 */
	@Inject(method = "putDownItem", at = @At("RETURN"))
	private void braritec$recordDeposit(PathfinderMob mob, Container destination, CallbackInfo ci) {
		if (mob instanceof CopperGolem golem) {
			CopperGolemMemoryService.recordDeposit(golem);
		}
	}
}
