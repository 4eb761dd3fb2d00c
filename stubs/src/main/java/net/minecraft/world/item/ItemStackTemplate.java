// Stand-in for Minecraft's net.minecraft.world.item.ItemStackTemplate: an item, count and components that stacks are made from.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.ItemLike;

public final class ItemStackTemplate {
    public static final Codec<ItemStackTemplate> CODEC = ItemStack.CODEC.xmap(ItemStackTemplate::fromNonEmptyStack, ItemStackTemplate::create);

    private final ItemStack prototype;

    private ItemStackTemplate(ItemStack prototype) {
        this.prototype = prototype;
    }

    public ItemStackTemplate(ItemLike item) {
        this(item, 1);
    }

    public ItemStackTemplate(ItemLike item, int count) {
        this(new ItemStack(item, count));
    }

    public ItemStackTemplate(ItemLike item, DataComponentPatch components) {
        this(item, 1, components);
    }

    public ItemStackTemplate(ItemLike item, int count, DataComponentPatch components) {
        this(new ItemStack(item, count));
        prototype.applyComponents(components);
    }

    public <T> T get(DataComponentType<? extends T> type) {
        return prototype.get(type);
    }

    public DataComponentPatch components() {
        return prototype.getComponentsPatch();
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Can't make a template of an empty stack");
        return new ItemStackTemplate(stack.copy());
    }

    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack, int count) {
        return fromNonEmptyStack(stack.copyWithCount(count));
    }

    public Holder<Item> item() {
        return prototype.typeHolder();
    }

    public int count() {
        return prototype.getCount();
    }

    public ItemStack create() {
        return prototype.copy();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStackTemplate t && ItemStack.matches(prototype, t.prototype);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashItemAndComponents(prototype) * 31 + prototype.getCount();
    }
}
