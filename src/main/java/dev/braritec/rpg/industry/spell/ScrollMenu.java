/*
 * Shows a read-only three-row chest menu that presents one scroll inscription quote. The
 * constructor swaps every chest slot for one that refuses placing and pickup, then puts a paper
 * item at slot 9 whose custom data holds the quote's id, formula tag and cost figures. Chest
 * clicks act only on a left pickup at slot 19 (guide text) or slot 26 (close). Player-inventory
 * clicks reach the base menu only when LivingTools allows that slot. `confirm` writes its result
 * onto the paper, and closing the menu always hands the quote back to `ScrollInscription.close`.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class ScrollMenu extends ChestMenu {
	private final ScrollInscription.Quote quote;

	public ScrollMenu(int id, Inventory inventory, ScrollInscription.Quote quote) {
		// Three rows give 27 chest slots, which matches the 27-slot container, so every index
		// below is covered.
		super(FunctionMenus.forPlayer("scroll_inscription", inventory.player), id, inventory, new SimpleContainer(27), 3);
		this.quote = quote;
		for (int i = 0; i < 27; ++i) {
			int index = i;
			// This anonymous slot makes the chest area display-only, so neither the player nor the
			// base menu logic can move the paper or fill empty cells.
			Slot slot = new Slot(getContainer(), i, 0, 0) {
				@Override public boolean mayPlace(ItemStack stack) { return false; }
				@Override public boolean mayPickup(Player p) { return false; }
			};
			// `addSlot` is bypassed here, so the replacement's index is set by hand to match its
			// list position.
			slots.set(index, slot);
			slot.index = index;
		}
		ItemStack reading = new ItemStack(Items.PAPER);
		CompoundTag tag = new CompoundTag();
		tag.putString("quote", quote.id().toString());
		tag.put("forest_spell", quote.formula().tag());
		tag.putInt("paper", quote.settings().paper());
		tag.putInt("ink", quote.settings().ink());
		// The stone count is scaled by the settings multiplier: a formula needing 3 stones with a
		// multiplier of 2 shows 6.
		tag.putInt("stones", quote.formula().stones() * quote.settings().stoneMultiplier());
		tag.putInt("lapis", quote.lapis());
		tag.putInt("draw", quote.settings().drawTicks());
		reading.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		getContainer().setItem(9, reading);
	}

	public ScrollInscription.Quote quote() { return quote; }

	/**
	 * Both the owning player and the quote's own validity are rechecked on every click, not only
	 * by the base container.
	 */
	@Override public boolean stillValid(Player p) { return p == quote.player() && ScrollInscription.valid(quote); }

	@Override public void clicked(int index, int button, ContainerInput kind, Player p) {
		if (!stillValid(p)) return;
		// Every chest index returns inside this block, so chest clicks never reach the base
		// handling.
		if (index >= 0 && index < 27) {
			if (kind == ContainerInput.PICKUP && button == 0) {
				if (index == 19) p.sendSystemMessage(ScrollInscription.text("guide"));
				else if (index == 26) quote.player().closeContainer();
			}
			return;
		}
		// Indices 27 and up are the player's inventory; `getContainerSlot` gives the inventory
		// index that `inventoryAccess` checks.
		if (index >= 27 && index < slots.size() && !LivingTools.inventoryAccess(quote.player(), slots.get(index).getContainerSlot()))
			return;
		super.clicked(index, button, kind, p);
	}

	public void confirm() {
		String result = ScrollInscription.confirm(quote);
		quote.player().sendOverlayMessage(ScrollInscription.text(result));
		// The result is stamped as "state" on the paper at slot 9, and the full broadcast pushes
		// that change to the client.
		CustomData.update(DataComponents.CUSTOM_DATA, getContainer().getItem(9), t -> t.putString("state", result));
		broadcastFullState();
		// Any other result keeps the menu open, so the player still sees the stamped state.
		if (result.equals("done")) quote.player().closeContainer();
	}

	/**
	 * Shift-click transfer is disabled, and it returns nothing.
	 */
	@Override public ItemStack quickMoveStack(Player p, int index) { return ItemStack.EMPTY; }

	@Override public void removed(Player p) {
		// The quote is released before the base cleanup runs.
		ScrollInscription.close(quote);
		super.removed(p);
	}
}
