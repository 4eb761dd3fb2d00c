/*
 * Shows a freight sheet as a read-only three-row chest menu, with paper in slot 0 carrying the
 * sheet snapshot as custom data and the sheet's product in slot 1. Client actions arrive through
 * action, and the display refreshes on every tenth broadcast or right after a successful action.
 */
package dev.braritec.rpg.industry.rail;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class FreightMenu extends ChestMenu {
	public final FreightSheet sheet;
	private int ticks;

	public FreightMenu(int id, Inventory inv, FreightSheet sheet) {
		super(FunctionMenus.forPlayer("rail_freight", inv.player), id, inv, new SimpleContainer(27), 3);
		this.sheet = sheet;
		refresh();
	}

	private void refresh() {
		var paper = new ItemStack(Items.PAPER);
		paper.set(DataComponents.CUSTOM_DATA, CustomData.of(sheet.snapshot()));
		getContainer().setItem(0, paper);
		getContainer().setItem(1, sheet.product());
	}

	@Override
	public boolean stillValid(Player p) {
		// The menu stays open only for the sheet's own player and only while the sheet is valid.
		return p == sheet.player && sheet.valid();
	}

	// Slots are display only; clicks just resync the client.
	@Override
	public void clicked(int slot, int button, ContainerInput kind, Player p) {
		broadcastFullState();
	}

	@Override
	public ItemStack quickMoveStack(Player p, int slot) {
		return ItemStack.EMPTY;
	}

	@Override
	public void broadcastChanges() {
		// The counter limits rebuilding the two display slots to every tenth call.
		if (sheet != null && ++ticks >= 10) {
			ticks = 0;
			refresh();
		}
		super.broadcastChanges();
	}

	@Override
	public void removed(Player p) {
		// The sheet is closed on every removal, before the base menu cleanup.
		FreightSheet.close(sheet);
		super.removed(p);
	}

	public void action(UUID ticket, int action) {
		// The refresh is skipped when act fails or when the player has since switched to another
		// menu.
		if (sheet.act(ticket, action) && sheet.player.containerMenu == this) {
			refresh();
			broadcastFullState();
		}
	}
}
