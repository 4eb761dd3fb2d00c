// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a table of item drops (the stand-in holds fixed stacks).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<ItemStack> drops;

    public LootTable(List<ItemStack> drops) {
        this.drops = List.copyOf(drops);
    }

    public List<ItemStack> getRandomItems(LootParams params) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack drop : drops) result.add(drop.copy());
        return result;
    }
}
