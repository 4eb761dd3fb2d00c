// Stand-in for Minecraft's net.minecraft.util.random.WeightedList: a list of weighted values.
package net.minecraft.util.random;

import java.util.ArrayList;
import java.util.List;

public class WeightedList<E> {
    private final List<Weighted<E>> items;

    protected WeightedList(List<Weighted<E>> items) {
        this.items = List.copyOf(items);
    }

    public static <E> WeightedList<E> of(List<Weighted<E>> items) {
        return new WeightedList<>(items);
    }

    public List<Weighted<E>> unwrap() {
        return items;
    }
}
