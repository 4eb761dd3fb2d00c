// Stand-in for Minecraft's net.minecraft.nbt.LongTag: a long tag.
package net.minecraft.nbt;

import java.util.Optional;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        // Prints the bare number; Minecraft's SNBT output adds an L suffix.
        return String.valueOf(value);
    }
}
