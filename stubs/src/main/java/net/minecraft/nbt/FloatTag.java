// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a float tag.
package net.minecraft.nbt;

import java.util.Optional;

public record FloatTag(float value) implements Tag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Prints the bare number; Minecraft's SNBT output adds an f suffix.
        return String.valueOf(value);
    }
}
