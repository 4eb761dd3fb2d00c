// Stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: a cube of values stored by index (one value for the whole cube until another is set).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Unlike Minecraft's container, which has a palette, packed bit storage and a thread lock, this
 * stub keeps plain references in an array that is made on the first write of another value.
 */
public class PalettedContainer<T> {
    private final int size;
    private final T initial;
    private Object[] values;

    public PalettedContainer(int size, T initial) {
        this.size = size;
        this.initial = initial;
    }

    private Object[] values() {
        if (values == null) {
            values = new Object[size * size * size];
            Arrays.fill(values, initial);
        }
        return values;
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return values == null ? initial : (T) values[index(x, y, z)];
    }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        if (values == null && value == initial) return initial;
        int i = index(x, y, z);
        T old = (T) values()[i];
        values[i] = value;
        return old;
    }

    public void set(int x, int y, int z, T value) {
        if (values == null && value == initial) return;
        values()[index(x, y, z)] = value;
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> predicate) {
        if (values == null) return initial != null && predicate.test(initial);
        for (Object value : values) {
            if (value != null && predicate.test((T) value)) return true;
        }
        return false;
    }

    public int size() {
        return size;
    }
}
