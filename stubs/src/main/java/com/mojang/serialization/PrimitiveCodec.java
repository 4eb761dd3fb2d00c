// Stand-in for DataFixerUpper's primitive codecs: a value written and read as one scalar of the format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

abstract class PrimitiveCodec<A> implements Codec<A> {
    private final String name;

    PrimitiveCodec(String name) {
        this.name = name;
    }

    abstract <T> T write(DynamicOps<T> ops, A value);

    abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

    @Override
    public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        if (input == null) return DataResult.error(() -> "Cannot encode null as " + name);
        // Ignores prefix; DataFixerUpper's primitive codecs instead merge the value into it via
        // mergeToPrimitive.
        return DataResult.success(write(ops, input));
    }

    @Override
    public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(a -> Pair.of(a, ops.empty()));
    }

    @Override
    public String toString() {
        return name;
    }
}
