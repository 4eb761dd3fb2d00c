// Stand-in for Minecraft's net.minecraft.nbt.ShortTag: a short tag.
package net.minecraft.nbt;

import java.util.Optional;

public record ShortTag(short value) implements Tag {
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    /**
     * Prints the bare number, where Minecraft's text form adds an s suffix.
     */
    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
