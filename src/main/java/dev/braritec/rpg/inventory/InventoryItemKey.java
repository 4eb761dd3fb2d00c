/*
 * A map key that identifies a stack by its item and data components and ignores its count, so
 * stacks that differ only in size compare equal.
 */
package dev.braritec.rpg.inventory;

import net.minecraft.world.item.ItemStack;

public final class InventoryItemKey {
	private final ItemStack sample;
	private final int hash;

	public InventoryItemKey(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			throw new IllegalArgumentException("Empty inventory identity");
		}
		// The key keeps a private copy at count one, so later changes to the caller's stack cannot
		// alter equality or the cached hash.
		this.sample = stack.copyWithCount(1);
		this.hash = ItemStack.hashItemAndComponents(this.sample);
	}

	public ItemStack sample() {
		return sample.copy();
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object other) {
		return this == other
			|| other instanceof InventoryItemKey key && ItemStack.isSameItemSameComponents(sample, key.sample);
	}
}
