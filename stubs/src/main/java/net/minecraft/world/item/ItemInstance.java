// Stand-in for Minecraft's net.minecraft.world.item.ItemInstance: something that reads as an item kind, count and components.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;

public interface ItemInstance {
    Holder<Item> typeHolder();

    int getCount();

    <T> T get(DataComponentType<? extends T> type);
}
