// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an array tag.
package net.minecraft.nbt;

import java.util.Arrays;

public class LongArrayTag implements Tag {
    private final long[] value;

    public LongArrayTag(long[] value) {
        this.value = value;
    }

    public long[] getAsArray() {
        return value;
    }

    @Override
    public byte getId() {
        return 12;
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        // Prints plain Java array text, not Minecraft's SNBT form such as [L;1L,2L].
        return Arrays.toString(value);
    }
}
