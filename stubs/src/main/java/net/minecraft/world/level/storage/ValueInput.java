// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: named values read back from saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);

    ValueInput childOrEmpty(String key);

    <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec);

    <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec);

    boolean getBooleanOr(String key, boolean fallback);

    byte getByteOr(String key, byte fallback);

    int getShortOr(String key, short fallback);

    Optional<Integer> getInt(String key);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    Optional<Long> getLong(String key);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    Optional<String> getString(String key);

    String getStringOr(String key, String fallback);

    Optional<int[]> getIntArray(String key);

    interface TypedInputList<T> extends Iterable<T> {
        boolean isEmpty();

        java.util.stream.Stream<T> stream();
    }
}
