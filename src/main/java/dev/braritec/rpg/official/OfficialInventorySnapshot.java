/*
 * Copies every slot of a set of containers once and totals the copied stacks by InventoryItemKey.
 * matchesCurrent recounts the live containers against those totals, so moving stacks between slots
 * or containers still matches, while any change in amount does not. restore writes fresh copies of
 * the saved stacks back slot by slot.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.inventory.InventoryItemKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public final class OfficialInventorySnapshot {
	/**
	 * Pairs the live container with immutable per-slot copies, indexed by slot number.
	 */
	private record ContainerState(Container container, List<ItemStack> slots) {}

	private final List<ContainerState> states;
	/**
	 * Summed counts per item key across all containers at capture time; empty stacks never become
	 * keys.
	 */
	private final Map<InventoryItemKey, Long> expected;

	private OfficialInventorySnapshot(List<ContainerState> states, Map<InventoryItemKey, Long> expected) {
		this.states = states;
		this.expected = expected;
	}

	public static OfficialInventorySnapshot capture(Collection<? extends Container> containers) {
		IdentityHashMap<Container, Boolean> seen = new IdentityHashMap<>();
		List<ContainerState> states = new ArrayList<>();
		Map<InventoryItemKey, Long> expected = new HashMap<>();
		for (Container container : containers) {
			// Identity rather than equals decides duplicates, so a container passed twice is
			// counted and restored only once; null entries are skipped.
			if (container == null || seen.put(container, Boolean.TRUE) != null) continue;
			List<ItemStack> slots = new ArrayList<>(container.getContainerSize());
			for (int slot = 0; slot < container.getContainerSize(); slot++) {
				ItemStack copy = container.getItem(slot).copy();
				slots.add(copy);
				add(expected, copy);
			}
			states.add(new ContainerState(container, List.copyOf(slots)));
		}
		return new OfficialInventorySnapshot(List.copyOf(states), Map.copyOf(expected));
	}

	public boolean matchesCurrent() {
		Map<InventoryItemKey, Long> actual = new HashMap<>();
		for (ContainerState state : states) {
			// A container whose size changed fails the check outright instead of being compared
			// slot by slot.
			if (state.container().getContainerSize() != state.slots().size()) return false;
			for (int slot = 0; slot < state.container().getContainerSize(); slot++) add(actual, state.container().getItem(slot));
		}
		return expected.equals(actual);
	}

	public void restore() {
		for (ContainerState state : states) {
			if (state.container().getContainerSize() != state.slots().size()) throw new IllegalStateException("Container size changed during guarded transaction");
			// Copying again keeps the snapshot's own stacks out of the container, so a later
			// restore still starts from the captured state.
			for (int slot = 0; slot < state.slots().size(); slot++) state.container().setItem(slot, state.slots().get(slot).copy());
			state.container().setChanged();
		}
	}

	public int containerCount() {
		return states.size();
	}

	private static void add(Map<InventoryItemKey, Long> groups, ItemStack stack) {
		if (stack == null || stack.isEmpty()) return;
		// Two stacks of 64 under the same key total 128; addExact throws ArithmeticException
		// instead of wrapping if a total passes the long range.
		groups.merge(new InventoryItemKey(stack), (long) stack.getCount(), Math::addExact);
	}
}
