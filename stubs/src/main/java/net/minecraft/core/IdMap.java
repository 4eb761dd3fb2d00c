// Stand-in for Minecraft's net.minecraft.core.IdMap: objects with numeric ids.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
