// Stand-in for Minecraft's net.minecraft.nbt.Tag: a value in an NBT tree.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    byte getId();

    Tag copy();

    default int sizeInBytes() {
        return switch (this) {
            case ByteTag t -> 9;
            case ShortTag t -> 10;
            case IntTag t -> 12;
            case LongTag t -> 16;
            case FloatTag t -> 12;
            case DoubleTag t -> 16;
            case StringTag t -> 36 + 2 * t.value().length();
            case ByteArrayTag t -> 24 + t.getAsArray().length;
            case IntArrayTag t -> 24 + 4 * t.getAsArray().length;
            case LongArrayTag t -> 24 + 8 * t.getAsArray().length;
            case ListTag t -> {
                int size = 36 + 4 * t.size();
                for (Tag element : t) size += element.sizeInBytes();
                yield size;
            }
            case CompoundTag t -> {
                int size = 48;
                for (String key : t.keySet()) size += 28 + 2 * key.length() + 36 + t.get(key).sizeInBytes();
                yield size;
            }
            default -> 8;
        };
    }

    default Optional<String> asString() {
        return Optional.empty();
    }

    default Optional<Number> asNumber() {
        return Optional.empty();
    }

    default Optional<CompoundTag> asCompound() {
        return Optional.empty();
    }

    default Optional<ListTag> asList() {
        return Optional.empty();
    }
}
