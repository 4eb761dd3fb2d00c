// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a table of item drops (the stand-in holds fixed stacks).
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    /** An item entry of a pool: the item and the count its set_count function gives (1 without one). */
    private static final com.mojang.serialization.Codec<ItemStack> ITEM_ENTRY = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
            net.minecraft.core.registries.BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(ItemStack::getItem),
            com.mojang.serialization.Codec.INT.optionalFieldOf("count", 1).codec().listOf().optionalFieldOf("functions", List.of())
                    .forGetter(stack -> List.of(stack.getCount())))
            .apply(instance, (item, counts) -> new ItemStack(item, counts.stream().reduce(1, (a, b) -> b))));
    /** A loot table file: every item entry of every pool, each once (the stand-in rolls nothing). */
    public static final com.mojang.serialization.Codec<LootTable> DIRECT_CODEC = ITEM_ENTRY.listOf().fieldOf("entries").codec().listOf()
            .optionalFieldOf("pools", List.of()).codec()
            .xmap(pools -> new LootTable(pools.stream().flatMap(List::stream).toList()), table -> List.of(table.drops));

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
