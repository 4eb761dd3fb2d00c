/*
 * Decides whether inventory management actions may run in the open menu. It refuses menus known to
 * FunctionMenus, and chest menus whose marker slot holds an item with a given custom-data flag. Of
 * the rest, it allows only menus from the vanilla net.minecraft.world.inventory package and
 * StorageChestMenu.
 */
package dev.braritec.rpg.inventory;

import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.storage.StorageChestMenu;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.component.CustomData;

public final class InventoryManagementMenuPolicy {
	public static boolean allows(AbstractContainerMenu menu) {
		if (FunctionMenus.definition(menu) != null) {
			return false;
		}
		// Each size test comes first, so getSlot is only called with an index that exists; a
		// missing flag reads as false.
		if (menu instanceof ChestMenu && menu.slots.size() > 5
			&& menu.getSlot(5).getItem()
				.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getBooleanOr("forest_profession_control", false)) {
			return false;
		}
		if (menu instanceof ChestMenu && menu.slots.size() > 4
			&& menu.getSlot(4).getItem()
				.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getBooleanOr("forest_ship_menu", false)) {
			return false;
		}
		if (menu instanceof ChestMenu && menu.slots.size() > 4
			&& menu.getSlot(4).getItem()
				.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getBooleanOr("forest_dragon_menu", false)) {
			return false;
		}
		if (menu instanceof ChestMenu && menu.slots.size() > 49
			&& menu.getSlot(49).getItem()
				.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
				.getBooleanOr("forest_refuge_menu", false)) {
			return false;
		}
		// The package must match exactly, so a subclass declared in another package is refused
		// unless it is a StorageChestMenu.
		return menu.getClass().getPackageName().equals("net.minecraft.world.inventory")
			|| menu instanceof StorageChestMenu;
	}

	private InventoryManagementMenuPolicy() {
	}
}
