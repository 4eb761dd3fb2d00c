// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: an array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private final byte[] value;

    public ByteArrayTag(byte[] value) {
        this.value = value;
    }

    public byte[] getAsArray() {
        return value;
    }

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints plain Java array text such as [1, 2], not Minecraft's SNBT form [B;1B,2B].
        return Arrays.toString(value);
    }
}
