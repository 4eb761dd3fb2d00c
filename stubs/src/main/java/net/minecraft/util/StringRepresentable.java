// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: a value with a serialized name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Supplier;

public interface StringRepresentable {
    String getSerializedName();

    static <E extends Enum<E> & StringRepresentable> Codec<E> fromEnum(Supplier<E[]> values) {
        E[] all = values.get();
        // Reads and writes names only, while the game's enum codec writes ordinals in compressed
        // formats.
        return Codec.STRING.comapFlatMap(name -> {
            for (E e : all) if (e.getSerializedName().equals(name)) return DataResult.success(e);
            return DataResult.error(() -> "Unknown element name: " + name);
        }, StringRepresentable::getSerializedName);
    }
}
