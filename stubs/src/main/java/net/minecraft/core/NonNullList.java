// Stand-in for Minecraft's net.minecraft.core.NonNullList: a list that never holds null.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final E defaultValue;

    protected NonNullList(List<E> list, E defaultValue) {
        this.list = list;
        this.defaultValue = defaultValue;
    }

    public static <E> NonNullList<E> create() {
        return new NonNullList<>(new ArrayList<>(), null);
    }

    /**
     * Minecraft rejects a null default and gives a fixed-size list; this stub accepts null and
     * lets the list grow or shrink.
     */
    public static <E> NonNullList<E> withSize(int size, E defaultValue) {
        List<E> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(defaultValue);
        return new NonNullList<>(list, defaultValue);
    }

    @Override public E get(int index) { return list.get(index); }
    @Override public E set(int index, E value) { return list.set(index, java.util.Objects.requireNonNull(value)); }
    @Override public void add(int index, E value) { list.add(index, java.util.Objects.requireNonNull(value)); }
    @Override public E remove(int index) { return list.remove(index); }
    @Override public int size() { return list.size(); }
    @Override public void clear() {
        if (defaultValue == null) list.clear();
        else for (int i = 0; i < list.size(); i++) list.set(i, defaultValue);
    }
}
