// Stand-in for Minecraft's net.minecraft.world.item.component.ChargedProjectiles: the projectiles loaded in a crossbow.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

public record ChargedProjectiles(List<ItemStackTemplate> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStackTemplate::create);
    }

    public ChargedProjectiles copyWithContents(Stream<ItemStack> contents) {
        return new ChargedProjectiles(contents.filter(s -> !s.isEmpty()).map(ItemStackTemplate::fromNonEmptyStack).toList());
    }
}
