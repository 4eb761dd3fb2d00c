// Stand-in for DataFixerUpper's Dynamic: a value together with the DynamicOps of its format.
package com.mojang.serialization;

import java.util.Objects;
import java.util.function.Function;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) {
        this(ops, ops.empty());
    }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <R> Dynamic<R> convert(DynamicOps<R> outOps) {
        return new Dynamic<>(outOps, ops.convertTo(outOps, value));
    }

    public Dynamic<T> createString(String string) {
        return new Dynamic<>(ops, ops.createString(string));
    }

    public Dynamic<T> set(String key, Dynamic<?> newValue) {
        return new Dynamic<>(ops, ops.set(value, key, newValue.convert(ops).getValue()));
    }

    public Dynamic<T> remove(String key) {
        return new Dynamic<>(ops, ops.remove(value, key));
    }

    public Dynamic<T> update(String key, Function<Dynamic<?>, Dynamic<?>> function) {
        T current = ops.getMap(value).result().map(map -> map.get(key)).orElse(null);
        if (current == null) return this;
        return set(key, function.apply(new Dynamic<>(ops, current)));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> other && ops == other.ops && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        // Shows only the value, while DataFixerUpper's Dynamic also prints the ops before it, in
        // the form ops[value].
        return "Dynamic[" + value + "]";
    }
}
