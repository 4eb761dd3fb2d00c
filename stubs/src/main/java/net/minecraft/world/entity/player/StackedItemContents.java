// Stand-in for Minecraft's net.minecraft.world.entity.player.StackedItemContents: counts of the items available for a recipe.
package net.minecraft.world.entity.player;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Sums stack counts per item, skipping empty stacks; count gives zero for items never accounted.
 */
public class StackedItemContents {
    private final Map<Item, Integer> amounts = new LinkedHashMap<>();

    public void accountStack(ItemStack stack) {
        if (!stack.isEmpty()) amounts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    public void accountStack(ItemStack stack, int max) {
        if (!stack.isEmpty()) amounts.merge(stack.getItem(), Math.min(max, stack.getCount()), Integer::sum);
    }

    public void accountSimpleStack(ItemStack stack) {
        if (!stack.isDamaged() && !stack.isEnchanted()) accountStack(stack);
    }

    public void clear() {
        amounts.clear();
    }

    public int count(Item item) {
        return amounts.getOrDefault(item, 0);
    }
}
