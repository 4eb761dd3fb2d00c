// Stand-in for DataFixerUpper's Codec: encodes a value into a format through DynamicOps and decodes it back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return list(this, minSize, maxSize);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).map(a -> (A) a).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /** A codec of values whose map holds a type under typeKey; the type picks the map codec of the rest. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A kind = type.apply(input);
                MapCodec<E> inner = (MapCodec<E>) codec.apply(kind);
                return self.encodeStart(ops, kind).flatMap(key ->
                        inner.encode(input, ops, new RecordBuilder.MapBuilder<>(ops)).add(ops.createString(typeKey), key).build(prefix));
            }

            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) return DataResult.error(() -> "Missing " + typeKey + " in " + input);
                    return self.parse(ops, typeValue).flatMap(kind -> {
                        MapCodec<? extends E> inner = codec.apply(kind);
                        if (inner == null) return DataResult.error(() -> "No codec for " + typeKey + " " + kind);
                        return inner.decode(ops, map).map(value -> Pair.of((E) value, input));
                    });
                });
            }

            @Override
            public String toString() {
                return "Dispatch[" + self + "]";
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> element) {
        return list(element, 0, Integer.MAX_VALUE);
    }

    static <A> Codec<List<A>> list(Codec<A> element, int minSize, int maxSize) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                if (input.size() < minSize || input.size() > maxSize) {
                    return DataResult.error(() -> "List size " + input.size() + " outside of range [" + minSize + ":" + maxSize + "]");
                }
                List<T> out = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> one = element.encodeStart(ops, a);
                    one.ifError(e -> errors.add(e.message()));
                    one.partialValue().ifPresent(out::add);
                }
                T list = ops.createList(out.stream());
                if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), list);
                if (prefix == null || prefix.equals(ops.empty())) return DataResult.success(list);
                return ops.getStream(prefix).map(old -> ops.createList(Stream.concat(old, out.stream())));
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(t -> {
                        DataResult<Pair<A, T>> one = element.decode(ops, t);
                        one.ifError(e -> errors.add(e.message()));
                        one.partialValue().ifPresent(p -> values.add(p.getFirst()));
                    });
                    // The rest is always ops.empty() in this stub. DataFixerUpper's list codec
                    // instead returns a list of the elements that failed to decode, so callers
                    // here never see which inputs were rejected.
                    Pair<List<A>, T> result = Pair.of(List.copyOf(values), ops.empty());
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), result);
                    if (values.size() < minSize || values.size() > maxSize) {
                        return DataResult.error(() -> "List size " + values.size() + " outside of range [" + minSize + ":" + maxSize + "]", result);
                    }
                    return DataResult.success(result);
                });
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<T, T> out = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, e.getKey());
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    key.ifError(x -> errors.add(x.message()));
                    value.ifError(x -> errors.add(x.message()));
                    if (key.isSuccess() && value.isSuccess()) out.put(key.getOrThrow(), value.getOrThrow());
                }
                DataResult<T> merged = ops.mergeToMap(prefix, out);
                if (errors.isEmpty()) return merged;
                return DataResult.error(() -> String.join("; ", errors), merged.result().orElse(null));
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> values = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    entries.forEach(p -> {
                        DataResult<K> key = keyCodec.parse(ops, p.getFirst());
                        DataResult<V> value = valueCodec.parse(ops, p.getSecond());
                        key.ifError(x -> errors.add(x.message()));
                        value.ifError(x -> errors.add(x.message()));
                        // A repeated decoded key silently overwrites the earlier value in this
                        // LinkedHashMap. DataFixerUpper's map codec instead reports a
                        // duplicate-key error for it.
                        if (key.isSuccess() && value.isSuccess()) values.put(key.getOrThrow(), value.getOrThrow());
                    });
                    // The rest is always ops.empty() here, whereas DataFixerUpper's unbounded map
                    // codec returns the whole input as the rest.
                    Pair<Map<K, V>, T> result = Pair.of(values, ops.empty());
                    if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors), result);
                    return DataResult.success(result);
                });
            }

            @Override
            public String toString() {
                return "UnboundedMap[" + keyCodec + " -> " + valueCodec + "]";
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<F, T>> left = first.decode(ops, input);
                if (left.isSuccess()) return left.map(p -> Pair.of(Either.<F, S>left(p.getFirst()), p.getSecond()));
                DataResult<Pair<S, T>> right = second.decode(ops, input);
                if (right.isSuccess()) return right.map(p -> Pair.of(Either.<F, S>right(p.getFirst()), p.getSecond()));
                // Only the two error messages survive from here on. Any partial value from either
                // side is dropped, unlike DataFixerUpper, which returns the first side's partial
                // result, or else the second's, before giving up.
                String l = left.error().map(DataResult.Error::message).orElse("");
                String r = right.error().map(DataResult.Error::message).orElse("");
                return DataResult.error(() -> "Failed to parse either. First: " + l + "; Second: " + r);
            }

            @Override
            public String toString() {
                return "Either[" + first + ", " + second + "]";
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value));
    }

    Codec<Boolean> BOOL = new PrimitiveCodec<>("Bool") {
        @Override
        <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        @Override
        <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<String> STRING = new PrimitiveCodec<>("String") {
        @Override
        <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        @Override
        <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Integer> INT = new PrimitiveCodec<>("Integer") {
        @Override
        <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        @Override
        <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new PrimitiveCodec<>("Long") {
        @Override
        <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        @Override
        <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    Codec<Float> FLOAT = new PrimitiveCodec<>("Float") {
        @Override
        <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        @Override
        <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<java.util.stream.IntStream> INT_STREAM = new PrimitiveCodec<>("IntStream") {
        @Override
        <T> T write(DynamicOps<T> ops, java.util.stream.IntStream value) {
            return ops.createIntList(value);
        }

        @Override
        <T> DataResult<java.util.stream.IntStream> read(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input);
        }
    };

    Codec<Double> DOUBLE = new PrimitiveCodec<>("Double") {
        @Override
        <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        @Override
        <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            // An empty Dynamic is converted and merged like any other value in this stub.
            // DataFixerUpper's passthrough codec returns the prefix unchanged for an empty input,
            // so with a non-empty prefix this stub can fail where the library succeeds.
            T value = input.convert(ops).getValue();
            if (prefix == null || prefix.equals(ops.empty())) return DataResult.success(value);
            return ops.getMap(value).flatMap(map -> {
                Map<T, T> entries = new LinkedHashMap<>();
                map.entries().forEach(p -> entries.put(p.getFirst(), p.getSecond()));
                return ops.mergeToMap(prefix, entries);
            });
        }

        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    };
}
