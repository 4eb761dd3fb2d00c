// Stand-in for Minecraft's net.minecraft.nbt.StringTag: a string tag.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(value);
    }

    /**
     * Adds quotes with no escaping, unlike Minecraft, which escapes inner quotes.
     */
    @Override
    public String toString() {
        return "\"" + value + "\"";
    }
}
