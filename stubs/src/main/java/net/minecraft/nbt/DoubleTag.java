// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: a double tag.
package net.minecraft.nbt;

import java.util.Optional;

public record DoubleTag(double value) implements Tag {
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Prints the bare number; Minecraft's SNBT output adds a d suffix.
        return String.valueOf(value);
    }
}
