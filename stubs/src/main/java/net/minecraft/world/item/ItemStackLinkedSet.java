// Stand-in for Minecraft's net.minecraft.world.item.ItemStackLinkedSet: ordered sets of stacks compared by item and components.
package net.minecraft.world.item;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ItemStackLinkedSet {
    /**
     * This stub scans a list on each add and contains, where Minecraft's set hashes item and
     * components.
     */
    public static Set<ItemStack> createTypeAndComponentsSet() {
        return new AbstractSet<>() {
            private final List<ItemStack> stacks = new ArrayList<>();

            @Override
            public boolean add(ItemStack stack) {
                for (ItemStack s : stacks) if (ItemStack.isSameItemSameComponents(s, stack)) return false;
                return stacks.add(stack);
            }

            @Override
            public boolean contains(Object o) {
                if (!(o instanceof ItemStack stack)) return false;
                for (ItemStack s : stacks) if (ItemStack.isSameItemSameComponents(s, stack)) return true;
                return false;
            }

            @Override
            public Iterator<ItemStack> iterator() {
                return stacks.iterator();
            }

            @Override
            public int size() {
                return stacks.size();
            }
        };
    }
}
