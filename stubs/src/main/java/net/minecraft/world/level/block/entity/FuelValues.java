// Stand-in for Minecraft's net.minecraft.world.level.block.entity.FuelValues: which items burn in a furnace, and for how long.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FuelValues {
    private final Map<Item, Integer> values;

    public FuelValues(Map<Item, Integer> values) {
        this.values = values;
    }

    /** The game's burn times of the common fuels, in ticks (coal smelts eight items). */
    public static Map<Item, Integer> vanillaBurnTimes() {
        Map<Item, Integer> values = new java.util.HashMap<>();
        values.put(net.minecraft.world.item.Items.COAL, 1600);
        values.put(net.minecraft.world.item.Items.CHARCOAL, 1600);
        values.put(net.minecraft.world.item.Items.BLAZE_ROD, 2400);
        values.put(net.minecraft.world.item.Items.STICK, 100);
        return values;
    }

    public boolean isFuel(ItemStack stack) {
        return !stack.isEmpty() && values.containsKey(stack.getItem());
    }

    public int burnDuration(ItemStack stack) {
        return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0);
    }

    public void add(Item item, int ticks) {
        values.put(item, ticks);
    }
}
