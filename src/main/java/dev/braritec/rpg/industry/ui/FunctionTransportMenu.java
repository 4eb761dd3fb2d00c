/*
 * A chest-style menu whose container slots let items in or out only when the definition lists them
 * as inputs and its family allows transfers. The constructor swaps every container slot for one
 * that runs family-specific placement checks: arrows for quivers, spell ingredients, mill inputs,
 * thermal fuel, or a jar's input slots. Clicks and shift-clicks go through the same transferSlot test. The item in menu
 * slot 9 and a comparator in slot 20 change what is allowed, so every interaction rereads them
 * instead of caching a result. Shift-click moves work only for the MILL and REDSTONE families.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.industry.living.QuiverStorage;
import dev.braritec.rpg.industry.mill.MillRecipes;
import dev.braritec.rpg.industry.mill.PressCatalog;
import dev.braritec.rpg.industry.spell.SpellForgeMenu;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class FunctionTransportMenu extends ChestMenu {
	private final FunctionMenus.Definition definition;

	public FunctionTransportMenu(int id, Inventory inv, FunctionMenus.Definition definition) {
		super(FunctionMenus.type(definition), id, inv,
				new SimpleContainer(definition.size()), definition.rows());
		this.definition = definition;
		// Each replacement keeps the old slot's screen position, so the layout stays the same and
		// only the rules change; i is an effectively final copy of n for the anonymous class.
		for (int n = 0; n < definition.size(); n++) {
			int i = n;
			Slot old = getSlot(i);
			slots.set(n, new Slot(getContainer(), n, old.x, old.y) {
				@Override public boolean mayPlace(ItemStack stack) {
					if (!transferSlot(i)) return false;
					return switch (definition.family()) {
						case QUIVER -> QuiverStorage.arrow(stack);
						// indexOf would give -1 for a slot that is not an input, but transferSlot
						// has already required membership, so the ingredient position here is
						// never negative.
						case SPELL -> SpellForgeMenu.validIngredient(definition.inputs().indexOf(i), stack);
						// Only the first two container slots can take mill inputs, so an input
						// listed at slot 2 or later rejects every stack.
						case MILL -> i < 2 && MillRecipes.accepts(definition.id(), i, stack);
						// Only slot 0 takes redstone fuel, and only while slot 9 holds a thermal
						// generator.
						case REDSTONE -> i == 0 && thermal() && PressCatalog.ordinaryFuel(stack);
						// Jar slots 0 to 2 take inputs; 4 to 8 are outputs, taken but never filled.
						case MATURATION -> i < 3;
						default -> true;
					};
				}
				@Override public boolean mayPickup(Player player) { return transferSlot(i); }
			});
			// The index is set by hand because the slot was put in with slots.set rather than
			// addSlot, which is what normally assigns it.
			getSlot(n).index = n;
		}
	}

	/**
	 * Families not listed here are view-only: their clicks are dropped and shift-clicks return
	 * nothing.
	 */
	private boolean transfers() {
		return switch (definition.family()) {
			case QUIVER, SPELL, MILL, REDSTONE, MACHINE, MATURATION -> true;
			default -> false;
		};
	}

	/**
	 * A missing custom data component or a missing "kind" string reads as empty, which counts as
	 * not thermal.
	 */
	private boolean thermal() {
		CustomData data = getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA,
				CustomData.EMPTY);
		return data.copyTag().getStringOr("kind", "").equals("thermal_generator");
	}

	/**
	 * For MACHINE menus, a comparator in slot 20 locks every input slot at once.
	 */
	private boolean transferSlot(int slot) {
		return transfers() && definition.inputs().contains(slot) && (definition.family() != FunctionMenus.Family.MACHINE
				|| !getSlot(20).getItem().is(Items.COMPARATOR));
	}

	@Override public void clicked(int slot, int button, ContainerInput input, Player player) {
		// Container slots that are not transferable swallow the click. Outside clicks (negative
		// slot) and player-inventory slots reach the family check, which blocks them too for
		// view-only families.
		if (slot >= 0 && slot < definition.size() && !transferSlot(slot)) return;
		if (!transfers()) return;
		super.clicked(slot, button, input, player);
	}

	@Override public ItemStack quickMoveStack(Player player, int index) {
		if ((definition.family() != FunctionMenus.Family.MILL && definition.family() != FunctionMenus.Family.REDSTONE)
				|| index < 0 || index >= slots.size()
				|| (index < definition.size() && !transferSlot(index))) return ItemStack.EMPTY;
		Slot source = getSlot(index);
		if (!source.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = source.getItem();
		ItemStack original = stack.copy();
		if (index < definition.size()) {
			// Moves from the container to the player area, filling from the last slot backwards.
			if (!moveItemStackTo(stack, definition.size(), slots.size(), true)) return ItemStack.EMPTY;
		} else {
			// Mill stacks go to slot 0 if its recipe accepts them, otherwise to slot 1; redstone
			// stacks go to slot 0 only with a thermal generator. -1 means no target.
			int target = definition.family() == FunctionMenus.Family.MILL
					? (MillRecipes.accepts(definition.id(), 0, stack) ? 0 : MillRecipes.accepts(definition.id(), 1, stack) ? 1 : -1)
					: (thermal() ? 0 : -1);
			// mayPlace is checked again so an input locked by transferSlot cannot be filled by
			// shift-click.
			if (target < 0 || !getSlot(target).mayPlace(stack) || !moveItemStackTo(stack, target, target + 1, false)) return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
		else source.setChanged();
		// onTake gets the amount actually moved: from 64 with 10 left over, a stack of 54.
		source.onTake(player, original.copyWithCount(original.getCount() - stack.getCount()));
		return original;
	}
}
