// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: pools of item entries; a roll takes one entry by weight for each roll of each pool, and a container's loot fills its slots.
package net.minecraft.world.level.storage.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());
    /** A count: a constant, or a uniform range ({"type": "minecraft:uniform", "min": 1, "max": 3}) rolled each time. */
    private static final Codec<Count> COUNT = Codec.either(Codec.INT, RecordCodecBuilder.<Count>create(instance -> instance.group(
            Codec.FLOAT.fieldOf("min").forGetter(count -> (float) count.min()),
            Codec.FLOAT.fieldOf("max").forGetter(count -> (float) count.max()))
            .apply(instance, (min, max) -> new Count((int) Math.floor(min), (int) Math.floor(max)))))
            .xmap(either -> either.map(n -> new Count(n, n), range -> range), count -> com.mojang.datafixers.util.Either.right(count));
    /** An entry's condition: the entity the loot is rolled for (entity_properties on "this") has the entity components given, by serialized value. */
    private static final Codec<Condition> CONDITION = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("components", Map.of()).codec().fieldOf("predicate").forGetter(Condition::components))
            .apply(instance, Condition::new));
    /** An item entry of a pool: the item, its weight (1 without one), its conditions and the count its set_count function gives (1 without one). */
    private static final Codec<Entry> ENTRY = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("name").forGetter(entry -> entry.stack().getItem()),
            Codec.INT.optionalFieldOf("weight", 1).forGetter(Entry::weight),
            CONDITION.listOf().optionalFieldOf("conditions", List.of()).forGetter(Entry::conditions),
            COUNT.optionalFieldOf("count", new Count(1, 1)).codec().listOf().optionalFieldOf("functions", List.of())
                    .forGetter(entry -> List.of(entry.count())))
            .apply(instance, (item, weight, conditions, counts) -> new Entry(new ItemStack(item), weight, conditions,
                    counts.stream().reduce(new Count(1, 1), (a, b) -> b))));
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

    /** For each roll of each pool, one entry whose conditions hold picked by weight with the level's random, in its rolled count. */
    public List<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(params, params.getLevel().getRandom());
    }

    /** A container's loot (a chest's when it is first opened): the items rolled with the seed's random (the level's for seed 0), each put in a random empty slot. */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        RandomSource random = seed == 0L ? params.getLevel().getRandom() : RandomSource.create(seed);
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) if (container.getItem(slot).isEmpty()) empty.add(slot);
        for (ItemStack stack : getRandomItems(params, random)) {
            if (empty.isEmpty()) break;
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    private List<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        List<ItemStack> result = new ArrayList<>();
        for (Pool pool : pools) {
            List<Entry> entries = pool.entries().stream().filter(entry -> entry.conditions().stream().allMatch(condition -> condition.test(params))).toList();
            int total = entries.stream().mapToInt(Entry::weight).sum();
            for (int roll = 0; roll < pool.rolls() && total > 0; roll++) {
                int pick = random.nextInt(total);
                for (Entry entry : entries) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        int count = entry.count().roll(random);
                        if (count > 0) result.add(entry.stack().copyWithCount(count));
                        break;
                    }
                }
            }
        }
        return result;
    }

    private record Count(int min, int max) {
        int roll(RandomSource random) {
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }
    }

    private record Condition(Map<String, String> components) {
        boolean test(LootParams params) {
            Entity entity = params.getOptionalParameter(LootContextParams.THIS_ENTITY);
            if (entity == null) return false;
            for (Map.Entry<String, String> wanted : components.entrySet()) {
                var type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(wanted.getKey()));
                Object value = type == null ? null : entity.get(type);
                String name = value instanceof StringRepresentable named ? named.getSerializedName() : String.valueOf(value);
                if (!name.equals(wanted.getValue())) return false;
            }
            return true;
        }
    }

    private record Entry(ItemStack stack, int weight, List<Condition> conditions, Count count) {
    }

    private record Pool(int rolls, List<Entry> entries) {
    }
}
