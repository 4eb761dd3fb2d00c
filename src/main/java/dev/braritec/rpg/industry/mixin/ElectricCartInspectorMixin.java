/*
 * Intercepts a player's interaction with an entity before vanilla handling. Colony-locked entities
 * refuse every interaction. Managed freight carts accept only the inspector or a player whom
 * FreightRuntime allows. Any supply-owner cart clicked with the inspector is checked for access,
 * then either bound to the player when sneaking or answered with a supply message. Interactions
 * that match no branch fall through to vanilla.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.industry.electric.ElectricMenu;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;
import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.settlement.colony.ColonyCommit;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class ElectricCartInspectorMixin {
	@Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
	private void forest$authorizeCart(Entity vehicle, InteractionHand hand, Vec3 location,
			CallbackInfoReturnable<InteractionResult> result) {
		// This applies to any entity on a server level, whichever player or hand is involved.
		if (vehicle.level() instanceof ServerLevel level && ColonyCommit.entityLocked(level, vehicle.getUUID())) {
			result.setReturnValue(InteractionResult.FAIL);
			return;
		}
		if ((Object) this instanceof ServerPlayer player && hand == InteractionHand.MAIN_HAND
				&& FreightRuntime.managed(vehicle)) {
			if (player.getMainHandItem().is(ElectricCatalog.item("inspector"))) {
				FreightRuntime.inspect(vehicle, player);
				result.setReturnValue(InteractionResult.SUCCESS);
				return;
			}
			// Without manual or fuel permission the player is told to pause first. With either
			// permission the interaction falls through.
			if (!FreightRuntime.manualAllowed(vehicle, player) && !FreightRuntime.fuelAllowed(vehicle, player)) {
				player.sendOverlayMessage(FreightRuntime.text("pause_first"));
				result.setReturnValue(InteractionResult.FAIL);
				return;
			}
		}
		// Managed carts clicked with the inspector never get here, since the branch above already
		// returned.
		if ((Object) this instanceof ServerPlayer player && hand == InteractionHand.MAIN_HAND
				&& vehicle instanceof MinecartSupplyOwner cart
				&& player.getMainHandItem().is(ElectricCatalog.item("inspector"))) {
			BlockPos at = vehicle.blockPosition();
			// Denied when the player lacks electric or storage access at the cart's block, or when
			// the cart is bound to someone else. A cart already bound to this player passes.
			if (!ElectricService.access(player.level(), at, player.getUUID())
					|| !BaseAccess.storage(player.level(), at, player.getUUID())
					|| cart.forest$redstoneOwner() != null
					&& !cart.forest$redstoneOwner().equals(player.getUUID())) {
				player.sendOverlayMessage(ElectricMenu.text("cart_denied"));
				result.setReturnValue(InteractionResult.FAIL);
				return;
			}
			if (player.isShiftKeyDown()) {
				// An unbound cart that still has a loot table or any contents is refused. Only an
				// empty unbound cart, or one already bound to this player, can be bound.
				if (cart.forest$redstoneOwner() == null
						&& (vehicle instanceof ContainerEntity loot && loot.getContainerLootTable() != null
						|| vehicle instanceof Container container && !container.isEmpty())) {
					player.sendOverlayMessage(ElectricMenu.text("cart_legacy_cargo"));
					result.setReturnValue(InteractionResult.FAIL);
					return;
				}
				cart.forest$redstoneOwner(player.getUUID());
				player.sendOverlayMessage(ElectricMenu.text("cart_bound"));
			}
			else player.sendOverlayMessage(ElectricMenu.text("cart_supply"));
			result.setReturnValue(InteractionResult.SUCCESS);
		}
	}
}
