// Stand-in for Minecraft's net.minecraft.world.item.component.ItemContainerContents: the stacks stored in a container item (shulker box).
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());

    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        List<ItemStack> copy = new ArrayList<>();
        for (int i = 0; i < last; i++) copy.add(items.get(i).copy());
        return copy.isEmpty() ? EMPTY : new ItemContainerContents(List.copyOf(copy));
    }

    public void copyInto(NonNullList<ItemStack> target) {
        for (int i = 0; i < target.size(); i++) target.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }

    public ItemStack copyOne() {
        return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy();
    }

    public Stream<ItemStack> stream() {
        return items.stream().map(ItemStack::copy);
    }

    public Stream<ItemStack> nonEmptyStream() {
        return items.stream().filter(s -> !s.isEmpty());
    }

    public Iterable<ItemStackTemplate> nonEmptyItems() {
        return nonEmptyStream().map(ItemStackTemplate::fromNonEmptyStack).toList();
    }

    public Iterable<ItemStack> nonEmptyItemsCopy() {
        return nonEmptyItemCopyStream().toList();
    }

    public Stream<ItemStack> nonEmptyItemCopyStream() {
        return nonEmptyStream().map(ItemStack::copy);
    }

    public Stream<ItemStack> itemCopies() {
        return stream();
    }

    public ItemContainerContents copyWithContents(Stream<ItemStack> contents) {
        return fromItems(contents.toList());
    }

    public int size() {
        return items.size();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (ItemStack s : items) h = 31 * h + ItemStack.hashItemAndComponents(s) + s.getCount();
        return h;
    }
}
