/*
 * Decides whether a player may act on a block inside a base by looking up the base view at that
 * position through BasePlatform and testing the player's role mask with BaseRoles. In allows, a
 * null actor, a position outside any base, a zero mask and the base owner all pass before any role
 * test. menu checks each non-player container behind an open menu with AutomaticInventoryBoundary,
 * and tick repeats that check once a second and closes the menu once it fails.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.territory.AutomaticInventoryBoundary;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public final class BaseAccess {
	private BaseAccess() {
	}

	public static boolean allows(ServerLevel level, BlockPos pos, UUID actor, TerritoryCompatibility.Action action) {
		if (actor == null) return true;
		var view = BasePlatform.at(level, pos, false);
		// A zero mask lets the action through, so roles only restrict players who hold at least
		// one bit in this base.
		if (view == null || view.mask(actor) == 0 || view.owner().equals(actor)) return true;
		int mask = view.mask(actor);
		boolean storage = level.getBlockEntity(pos) instanceof Container;
		// Layer is the depth below the beacon; with the beacon at y 70 and pos at y 67, layer is
		// 3, so the block counts only within 3 blocks in X and in Z.
		int layer = view.beacon().getY() - pos.getY();
		// The beacon itself or a block of its pyramid up to four layers below.
		boolean anchor = pos.equals(view.beacon()) || layer >= 1 && layer <= 4
				&& Math.abs(pos.getX() - view.beacon().getX()) <= layer
				&& Math.abs(pos.getZ() - view.beacon().getZ()) <= layer;
		// Containers add role 2 to building, access and control, and pyramid blocks add role 4 to
		// building, fluids and explosions.
		return switch (action) {
			case BUILD -> BaseRoles.has(mask, 1) && (!storage || BaseRoles.has(mask, 2))
					&& (!anchor || BaseRoles.has(mask, 4));
			case ACCESS -> !storage || BaseRoles.has(mask, 2);
			case CONTROL -> pos.equals(view.beacon()) ? BaseRoles.has(mask, 4)
					: !storage || BaseRoles.has(mask, 2);
			case AUTOMATION -> BaseRoles.has(mask, 2);
			case FLUID, EXPLOSION -> BaseRoles.has(mask, 3)
					&& (!anchor || BaseRoles.has(mask, 4));
		};
	}

	public static boolean storage(ServerLevel level, BlockPos at, UUID actor) {
		var view = BasePlatform.at(level, at, false);
		// Unlike mayUseContainer, a zero mask passes here without reaching BaseRoles.has.
		return view == null || view.mask(actor) == 0 || BaseRoles.has(view.mask(actor), 2);
	}

	public static boolean mayUseContainer(ServerLevel level, BlockPos at, UUID actor) {
		var view = BasePlatform.at(level, at, false);
		return view == null || BaseRoles.has(view.mask(actor), 2);
	}

	public static boolean menu(ServerPlayer player, AbstractContainerMenu menu) {
		if (menu == player.inventoryMenu || menu instanceof BasePanelMenu) return true;
		// Identity set so a container backing many slots is checked once, whatever its equals
		// does.
		Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		for (Slot slot : menu.slots) {
			if (slot.container == player.getInventory() || !seen.add(slot.container)) continue;
			if (!AutomaticInventoryBoundary.manual(player, slot.container)) return false;
		}
		return true;
	}

	public static void tick(ServerPlayer player) {
		// Runs the full slot scan only every 20 ticks.
		if (player.tickCount % 20 == 0 && !menu(player, player.containerMenu)) {
			PermissionFeedback.show(player, "El permiso de almacén ha cambiado. Acceso cerrado");
			player.closeContainer();
		}
	}
}
