// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments: the enchantments of a stack with their levels.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new LinkedHashMap<>());

    /**
     * The enchantments as data writes them, a map from enchantment id to level; read through the registries' ops, which
     * name the enchantment registry the ids are looked up in.
     */
    public static final com.mojang.serialization.Codec<ItemEnchantments> CODEC = new com.mojang.serialization.Codec<>() {
        private final com.mojang.serialization.Codec<Map<String, Integer>> levels =
                com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING, com.mojang.serialization.Codec.INT);

        @Override
        public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemEnchantments, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            if (!(ops instanceof net.minecraft.resources.RegistryOps<T> registryOps))
                return com.mojang.serialization.DataResult.error(() -> "Enchantments are read with the registries");
            var registry = registryOps.lookupProvider().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
            return levels.decode(ops, input).flatMap(pair -> {
                Map<Holder<Enchantment>, Integer> read = new LinkedHashMap<>();
                for (Map.Entry<String, Integer> entry : pair.getFirst().entrySet()) {
                    var holder = registry.get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.ENCHANTMENT,
                            net.minecraft.resources.Identifier.parse(entry.getKey())));
                    if (holder.isEmpty()) return com.mojang.serialization.DataResult.error(() -> "Unknown enchantment " + entry.getKey());
                    // Takes each level as written, with no range check; the game's codec accepts
                    // only levels from 1 to 255.
                    read.put(holder.get(), entry.getValue());
                }
                return com.mojang.serialization.DataResult.success(com.mojang.datafixers.util.Pair.of(new ItemEnchantments(read), pair.getSecond()));
            });
        }

        @Override
        public <T> com.mojang.serialization.DataResult<T> encode(ItemEnchantments value, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            Map<String, Integer> written = new LinkedHashMap<>();
            value.enchantments.forEach((holder, level) -> written.put(holder.getRegisteredName(), level));
            return levels.encode(written, ops, prefix);
        }
    };

    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = enchantments;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public Set<Holder<Enchantment>> keySet() {
        return java.util.Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        Object2IntOpenHashMap<Holder<Enchantment>> map = new Object2IntOpenHashMap<>();
        enchantments.forEach(map::put);
        return map.object2IntEntrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && enchantments.equals(e.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + enchantments + "}";
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments;

        public Mutable(ItemEnchantments from) {
            this.enchantments = new LinkedHashMap<>(from.enchantments);
        }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) enchantments.remove(enchantment);
            else enchantments.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) enchantments.merge(enchantment, Math.min(level, 255), Math::max);
        }

        public void removeIf(Predicate<Holder<Enchantment>> test) {
            enchantments.keySet().removeIf(test);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return enchantments.getOrDefault(enchantment, 0);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new LinkedHashMap<>(enchantments));
        }
    }
}
