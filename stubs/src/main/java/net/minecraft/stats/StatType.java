// Stand-in for Minecraft's net.minecraft.stats.StatType: a kind of statistic over the values of a registry; hands out one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;

public class StatType<T> {
    private final Registry<T> registry;
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(Registry<T> registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    /** The registry whose ids name this kind's values (in a player's statistics file). */
    public Registry<T> getRegistry() {
        return registry;
    }

    public synchronized Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public synchronized boolean contains(T value) {
        return stats.containsKey(value);
    }

    public String getName() {
        return name;
    }
}
