/*
 * Merges every unlocked, non-empty slot into one running total per distinct item and component
 * set, sorts those totals, and then refills the unlocked slots in order with stacks capped at each
 * item's maximum size. Locked slots are never read or written. The list is rewritten in place, and
 * the result reports whether any unlocked slot ended up different.
 */
package dev.braritec.rpg.inventory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

/**
 * Apila y ordena los slots no bloqueados sin perder ni duplicar objetos.
 */
public final class InventoryStackSorter {
    private InventoryStackSorter() {}

    /**
     * Requires one lock flag per slot and throws before touching anything otherwise. Returns true
     * when at least one unlocked slot changes its item, its components or its count.
     */
    public static boolean sort(List<ItemStack> slots, boolean[] locked) {
        if (slots.size() != locked.length) throw new IllegalArgumentException("Lock vector size mismatch");
        List<Group> groups = new ArrayList<>();
        for (int slot = 0; slot < slots.size(); slot++) {
            ItemStack stack = slots.get(slot);
            if (locked[slot] || stack.isEmpty()) continue;
            Group target = null;
            // Two stacks merge only when both the item and the components are equal, and a stack
            // joins the first group that matches.
            for (Group candidate : groups)
                if (ItemStack.isSameItemSameComponents(candidate.prototype, stack)) { target = candidate; break; }
            if (target == null) {
                // The prototype is a one-item copy, so later changes to the slot stack cannot
                // reach it. The ordinal records the order of first appearance.
                target = new Group(stack.copyWithCount(1), 0, groups.size());
                groups.add(target);
            }
            target.count += stack.getCount();
        }
        // Sorts by registry id, then component hash, then display name, then first appearance, so
        // equal items with different components still get a fixed order.
        groups.sort(Comparator
                .comparing((Group group) -> BuiltInRegistries.ITEM.getKey(group.prototype.getItem()).toString())
                .thenComparingInt(group -> ItemStack.hashItemAndComponents(group.prototype))
                .thenComparing(group -> group.prototype.getHoverName().getString())
                .thenComparingInt(group -> group.ordinal));

        List<ItemStack> ordered = new ArrayList<>();
        for (Group group : groups) {
            int remaining = group.count;
            int max = group.prototype.getMaxStackSize();
            // Splits each total into full stacks plus a remainder. For example, 70 items with a
            // maximum of 64 become a stack of 64 followed by a stack of 6.
            while (remaining > 0) {
                int amount = Math.min(remaining, max);
                ordered.add(group.prototype.copyWithCount(amount));
                remaining -= amount;
            }
        }
        boolean changed = false;
        int next = 0;
        for (int i = 0; i < slots.size(); i++) {
            if (locked[i]) continue;
            // Fills unlocked slots in order, and once the ordered stacks run out, the remaining
            // unlocked slots become ItemStack.EMPTY.
            ItemStack replacement = next < ordered.size() ? ordered.get(next++) : ItemStack.EMPTY;
            ItemStack before = slots.get(i);
            // Compares by count, item and components rather than by identity, so putting back an
            // equal stack does not count as a change.
            if (!sameStack(before, replacement)) changed = true;
            slots.set(i, replacement);
        }
        return changed;
    }

    private static boolean sameStack(ItemStack left, ItemStack right) {
        return left.getCount() == right.getCount() && ItemStack.isSameItemSameComponents(left, right);
    }

    /**
     * Holds the accumulator for one distinct item: the prototype defines the item and components,
     * and count sums every merged slot.
     */
    private static final class Group {
        private final ItemStack prototype;
        private int count;
        private final int ordinal;
        private Group(ItemStack prototype, int count, int ordinal) { this.prototype = prototype; this.count = count; this.ordinal = ordinal; }
    }
}
