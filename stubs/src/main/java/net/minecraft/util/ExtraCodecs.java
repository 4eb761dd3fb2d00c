// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: range-checked number codecs.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intMin(0);
    public static final Codec<Integer> POSITIVE_INT = intMin(1);
    public static final Codec<Long> NON_NEGATIVE_LONG = longMin(0);
    public static final Codec<Long> POSITIVE_LONG = longMin(1);

    /**
     * Error messages here read "Value must be at least" plus the minimum. The game words these as
     * non-negative or positive instead.
     */
    private static Codec<Integer> intMin(int min) {
        return Codec.INT.validate(v -> v >= min ? DataResult.success(v) : DataResult.error(() -> "Value must be at least " + min + ": " + v));
    }

    private static Codec<Long> longMin(long min) {
        return Codec.LONG.validate(v -> v >= min ? DataResult.success(v) : DataResult.error(() -> "Value must be at least " + min + ": " + v));
    }

    public static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value must be within range [" + min + ";" + max + "]: " + v));
    }
}
