// Stand-in for Minecraft's net.minecraft.stats.StatsCounter: statistic values kept in a map.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> values = new HashMap<>();

    public synchronized void increment(Stat<?> stat, int amount) {
        // The sum is not capped here and can wrap past the int range, unlike Minecraft, which
        // clamps it at Integer.MAX_VALUE.
        setValue(stat, getValue(stat) + amount);
    }

    public synchronized void setValue(Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public synchronized int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public <T> int getValue(StatType<T> type, T value) {
        return type.contains(value) ? getValue(type.get(value)) : 0;
    }
}
