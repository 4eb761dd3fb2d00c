// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: a cube of values stored by index.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.values = new Object[size * size * size];
        Arrays.fill(values, initial);
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        for (Object value : values) {
            if (value != null && predicate.test((T) value)) return true;
        }
        return false;
    }

    public int size() {
        return size;
    }
}
