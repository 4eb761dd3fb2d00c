/*
 * Chest menu for a catapult whose top 27 slots are rebuilt: 0..8 bind straight to the block's
 * store, and 9..26 are locked slots in a private container used as controls. Slot 9 holds a paper
 * item whose custom data carries CatapultForms.snapshot plus the last message, refreshed every
 * five broadcasts and after each click. Control clicks become action strings passed to
 * CatapultRuntime.apply with the last revision shown. Store and inventory clicks go through
 * CatapultForms.transferSlot rather than vanilla slot moves, and shift moves are disabled.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Chest-style catapult menu: the first nine slots are the ammunition store, the rest of the top rows are controls. */
public final class CatapultMenu extends ChestMenu {
	private final ElectricBlockEntity be;
	private final ServerPlayer actor;
	/**
	 * Revision from the latest snapshot, passed with every action.
	 */
	private long revision;
	private int ticks;
	private int messageAge;
	private String message = "";

	public CatapultMenu(int id, Inventory inv, ElectricBlockEntity be) {
		// Three rows give 27 top slots followed by the player inventory; the loop below replaces
		// the top 27.
		super(FunctionMenus.forPlayer("support_catapult", inv.player), id, inv, new SimpleContainer(27), 3);
		this.be = be;
		actor = (ServerPlayer) inv.player;
		for (int i = 0; i < 27; i++) {
			int n = i;
			Slot slot = i < 9 ? new Slot(be, i, 0, 0) {
				// Store slots defer placement to the block's own item check.
				@Override public boolean mayPlace(ItemStack stack) { return be.canPlaceItem(n, stack); }
			} : new Slot(getContainer(), i, 0, 0) {
				@Override public boolean mayPlace(ItemStack s) { return false; }
				@Override public boolean mayPickup(Player p) { return false; }
			};
			// Set by hand because slots.set bypasses addSlot, which would otherwise assign the
			// index.
			slot.index = i;
			slots.set(i, slot);
		}
		refresh();
	}

	public ElectricBlockEntity block() { return be; }

	private void refresh() {
		CompoundTag data = CatapultForms.snapshot(actor, be);
		// A snapshot without a node carries no revision, so 0 is used.
		revision = data.getLongOr("revision", 0L);
		data.putString("message", message);
		ItemStack descriptor = new ItemStack(Items.PAPER);
		descriptor.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		getContainer().setItem(9, descriptor);
	}

	@Override public boolean stillValid(Player p) { return p == actor && CatapultAuthority.view(actor, be); }

	@Override public void broadcastChanges() { // refreshes every five ticks; a message stays for about three seconds.
		// Clicks reset messageAge, so a message is cleared after 60 broadcasts without a click.
		if (++messageAge > 60) message = "";
		if (++ticks % 5 == 0) refresh();
		super.broadcastChanges();
	}

	@Override public void clicked(int index, int button, ContainerInput input, Player p) {
		if (!stillValid(p)) return;
		messageAge = 0;
		// While the block is transferring, clicks are ignored and the client is resynced.
		if (be.transferring()) { broadcastFullState(); return; }
		if (index >= 9 && index < 27) {
			if (input == ContainerInput.PICKUP && button == 0) {
				String action = switch (index) {
					case 10 -> "left";
					case 11 -> "right";
					case 12 -> "up";
					case 13 -> "down";
					case 14 -> "rotate";
					case 18 -> "wind";
					case 19 -> "fire";
					case 20 -> "drive";
					case 21 -> "unwind";
					default -> "";
				};
				// Slots 22..25 pick the payload at index 0..3 of CatapultPayload.values().
				if (index >= 22 && index <= 25) action = CatapultPayload.values()[index - 22].action();
				if (index == 26) { actor.closeContainer(); return; } // slot 26 closes the menu.
				// Slots 9, 15..17 and any unmapped index give an empty action and only refresh the
				// view.
				if (!action.isEmpty()) message = CatapultRuntime.apply(actor, be, action, revision);
				refresh(); broadcastFullState(); return;
			}
			return; // other clicks on control slots do nothing.
		}
		// Player slots from index 27 up are mapped to inventory indices with getContainerSlot;
		// right-click PICKUP moves one item, and other accepted clicks move the whole stack.
		if ((index >= 0 && index < 9 || index >= 27 && index < slots.size())
				&& (input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE)
				&& (button == 0 || button == 1)) {
			message = CatapultForms.transferSlot(actor, be, index < 9 ? index : slots.get(index).getContainerSlot(),
					index < 9, input == ContainerInput.PICKUP && button == 1);
		} else {
			message = "slot_help";
		}
		refresh();
		broadcastFullState();
	}

	/**
	 * Returning EMPTY keeps vanilla shift-click logic from moving anything; shift clicks are
	 * handled in clicked.
	 */
	@Override public ItemStack quickMoveStack(Player p, int i) { return ItemStack.EMPTY; }
}
