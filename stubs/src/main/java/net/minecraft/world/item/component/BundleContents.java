// Stand-in for Minecraft's net.minecraft.world.item.component.BundleContents: the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public record BundleContents(List<ItemStackTemplate> items) {
    public static final BundleContents EMPTY = new BundleContents(List.of());

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }

    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStackTemplate::create);
    }

    public BundleContents copyWithContents(Stream<ItemStack> contents) {
        return new BundleContents(contents.filter(s -> !s.isEmpty()).map(ItemStackTemplate::fromNonEmptyStack).toList());
    }
}
