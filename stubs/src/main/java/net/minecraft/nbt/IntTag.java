// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an int tag.
package net.minecraft.nbt;

import java.util.Optional;

public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
