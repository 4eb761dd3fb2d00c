// Stand-in for Minecraft's net.minecraft.stats.StatType: a kind of statistic; hands out one Stat per value.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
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
