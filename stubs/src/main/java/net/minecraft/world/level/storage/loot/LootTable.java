// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools of item entries; a roll takes one entry by weight for each roll of each pool.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    /** An item entry of a pool: the item, its weight (1 without one) and the count its set_count function gives (1 without one). */
    private static final Codec<Entry> ENTRY = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(entry -> entry.stack().getItem()),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(Entry::weight),
            Codec.INT.optionalFieldOf("count", 1).codec().listOf().optionalFieldOf("functions", List.of())
                    .forGetter(entry -> List.of(entry.stack().getCount())))
            .apply(instance, (item, weight, counts) -> new Entry(new ItemStack(item, counts.stream().reduce(1, (a, b) -> b)), weight)));
    /** A pool: how many times it rolls (1 without a number) and its entries. */
    private static final Codec<Pool> POOL = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("rolls", 1).forGetter(Pool::rolls),
            ENTRY.listOf().fieldOf("entries").forGetter(Pool::entries))
            .apply(instance, Pool::new));
    /** A loot table file: its pools of item entries. */
    public static final Codec<LootTable> DIRECT_CODEC = POOL.listOf().optionalFieldOf("pools", List.of()).codec()
            .xmap(LootTable::new, table -> table.pools);

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    /** For each roll of each pool, one entry picked by weight with the level's random. */
    public List<ItemStack> getRandomItems(LootParams params) {
        RandomSource random = params.getLevel().getRandom();
        List<ItemStack> result = new ArrayList<>();
        for (Pool pool : pools) {
            int total = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < pool.rolls() && total > 0; roll++) {
                int pick = random.nextInt(total);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        result.add(entry.stack().copy());
                        break;
                    }
                }
            }
        }
        return result;
    }

    private record Entry(ItemStack stack, int weight) {
    }

    private record Pool(int rolls, List<Entry> entries) {
    }
}
