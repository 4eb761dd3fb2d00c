/*
 * Treats shulker boxes lying in a container as nested storage, so callers can count, take and
 * insert items across the loose slots and the 27 slots of each box. Box contents are copied into a
 * 27-slot list, edited there and written back as a changed copy of the box stack. Boxes inside
 * boxes are never moved. A box counts as usable only when the stack is one box whose stored
 * contents fit in 27 slots.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.permissions.EquipmentBoundary;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.ShulkerBoxBlock;

public final class ShulkerTransport {
	private ShulkerTransport() {
	}

	public static boolean box(ItemStack stack) {
		return stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof ShulkerBoxBlock;
	}

	private static NonNullList<ItemStack> contents(ItemStack box) {
		NonNullList<ItemStack> result = NonNullList.withSize(27, ItemStack.EMPTY);
		box.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).copyInto(result);
		return result;
	}

	private static boolean usable(ItemStack box) {
		return box.getCount() == 1 && box.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY).size() <= 27;
	}

	/**
	 * Returns true as soon as one takeable slot holds a non-box stack, or a usable box holding at
	 * least one non-box item in a slot that would take the box back, as take requires. Slots
	 * barred by EquipmentBoundary or canTakeItem are ignored.
	 */
	public static boolean containsItems(Container chest) {
		for (int s = 0; s < chest.getContainerSize(); s++) {
			ItemStack stack = chest.getItem(s);
			if (stack.isEmpty() || !EquipmentBoundary.transferable(stack) || !chest.canTakeItem(chest, s, stack)) {
				continue;
			}
			if (!box(stack)) {
				return true;
			}
			if (usable(stack) && chest.canPlaceItem(s, stack)
					&& contents(stack).stream().anyMatch(i -> !i.isEmpty() && !box(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Works through the slots in order and returns up to maximum items. A loose stack is removed
	 * from the container directly. Otherwise the first non-box item inside a usable box is split
	 * off and the box is rewritten. ItemStack.EMPTY comes back when nothing qualifies.
	 */
	public static ItemStack take(Container chest, int maximum) {
		for (int s = 0; s < chest.getContainerSize(); s++) {
			ItemStack stack = chest.getItem(s);
			if (stack.isEmpty() || !EquipmentBoundary.transferable(stack) || !chest.canTakeItem(chest, s, stack)) {
				continue;
			}
			if (!box(stack)) {
				return chest.removeItem(s, Math.min(maximum, stack.getCount()));
			}
			// A box is only opened when its slot would also accept the rewritten box back.
			if (!usable(stack) || !chest.canPlaceItem(s, stack)) {
				continue;
			}
			NonNullList<ItemStack> items = contents(stack);
			for (int i = 0; i < 27; i++) {
				if (!items.get(i).isEmpty() && !box(items.get(i))) {
					ItemStack result = items.get(i).split(Math.min(maximum, items.get(i).getCount()));
					write(chest, s, stack, items);
					return result;
				}
			}
		}
		return ItemStack.EMPTY;
	}

	private static void write(Container chest, int slot, ItemStack original, List<ItemStack> items) {
		// The box stack is copied and replaced rather than edited in place, and setChanged then
		// flags the container as changed.
		ItemStack updated = original.copy();
		updated.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
		chest.setItem(slot, updated);
		chest.setChanged();
	}

	public static boolean accepts(Container chest, ItemStack carried) {
		// Box stacks are never accepted, and a dry-run insert must place at least one item.
		return !carried.isEmpty() && !box(carried) && insert(chest, carried, true).getCount() < carried.getCount();
	}

	public static ItemStack insert(Container chest, ItemStack carried, boolean simulate) {
		// Works on a copy, so the caller's stack is untouched. In simulate mode the same passes
		// run and remaining still shrinks, but nothing is written to the container.
		ItemStack remaining = carried.copy();
		if (remaining.isEmpty() || box(remaining) || !EquipmentBoundary.transferable(remaining)) {
			return remaining;
		}
		// Pass 0 merges into matching loose stacks, pass 1 into boxes already holding the item,
		// pass 2 into empty boxes and pass 3 into empty loose slots.
		for (int pass = 0; pass < 4 && !remaining.isEmpty(); pass++) {
			for (int s = 0; s < chest.getContainerSize() && !remaining.isEmpty(); s++) {
				ItemStack outer = chest.getItem(s);
				if (box(outer)) {
					if (!usable(outer) || !chest.canTakeItem(chest, s, outer) || !chest.canPlaceItem(s, outer)) {
						continue;
					}
					NonNullList<ItemStack> items = contents(outer);
					boolean empty = items.stream().allMatch(ItemStack::isEmpty);
					boolean match = items.stream().anyMatch(candidate -> ItemStack.isSameItemSameComponents(candidate, carried));
					// Boxes are filled only in pass 1, when they already contain the carried item,
					// and in pass 2, when they are empty.
					if (pass == 0 || pass == 1 && !match || pass == 2 && !empty || pass == 3) {
						continue;
					}
					boolean changed = false;
					for (int merging = 0; merging < 2 && !remaining.isEmpty(); merging++) {
						for (int i = 0; i < 27 && !remaining.isEmpty(); i++) {
							ItemStack old = items.get(i);
							// The first round merges into existing stacks; the second uses empty slots.
							if (merging == 0 ? old.isEmpty() : !old.isEmpty()) {
								continue;
							}
							if (!old.isEmpty() && !ItemStack.isSameItemSameComponents(old, remaining)) {
								continue;
							}
							// Fills up to the item's own stack limit; for example, 40 carried onto
							// a box slot holding 50 of a 64-stack item moves 14 and leaves 26.
							int n = Math.min(remaining.getCount(), remaining.getMaxStackSize() - (old.isEmpty() ? 0 : old.getCount()));
							if (n > 0) {
								ItemStack updated = remaining.copyWithCount((old.isEmpty() ? 0 : old.getCount()) + n);
								items.set(i, updated);
								remaining.shrink(n);
								changed = true;
							}
						}
					}
					if (changed && !simulate) {
						write(chest, s, outer, items);
					}
					continue;
				}
				if (pass == 0 && !outer.isEmpty() && ItemStack.isSameItemSameComponents(outer, remaining)
						|| pass == 3 && outer.isEmpty()) {
					// An empty loose slot only takes the item if the container already holds it
					// somewhere, or is otherwise empty.
					if (!chest.canPlaceItem(s, remaining) || pass == 3 && !logicallyEmptyOrMatching(chest, carried)) {
						continue;
					}
					// The limit is the smaller of the container's and the item's maximum stack
					// size, minus what the slot already holds.
					int n = Math.min(remaining.getCount(), Math.min(chest.getMaxStackSize(remaining), remaining.getMaxStackSize()) - outer.getCount());
					if (n > 0) {
						if (!simulate) {
							chest.setItem(s, remaining.copyWithCount(outer.getCount() + n));
							chest.setChanged();
						}
						remaining.shrink(n);
					}
				}
			}
		}
		return remaining;
	}

	/**
	 * Returns true if the carried item is found loose or inside a usable box. Otherwise it returns
	 * true only when every loose slot and box slot is empty, and any unusable box counts as
	 * content.
	 */
	private static boolean logicallyEmptyOrMatching(Container chest, ItemStack carried) {
		boolean empty = true;
		for (ItemStack outer : chest) {
			if (box(outer)) {
				if (!usable(outer)) {
					empty = false;
					continue;
				}
				for (ItemStack inner : contents(outer)) {
					if (ItemStack.isSameItemSameComponents(inner, carried)) {
						return true;
					}
					empty &= inner.isEmpty();
				}
			} else {
				if (ItemStack.isSameItemSameComponents(outer, carried)) {
					return true;
				}
				empty &= outer.isEmpty();
			}
		}
		return empty;
	}
}
