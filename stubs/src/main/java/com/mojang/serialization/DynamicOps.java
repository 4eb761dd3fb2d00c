// Stand-in for DataFixerUpper's DynamicOps: how codecs build and read one data format (JSON, NBT); the defaults are built on the few abstract methods.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Stream<Pair<T, T>> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    /** A list of ints: a plain list unless the format has an int array (NBT). */
    default T createIntList(IntStream values) {
        return createList(values.mapToObj(this::createInt));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(values -> {
            List<T> list = values.toList();
            int[] ints = new int[list.size()];
            for (int i = 0; i < ints.length; i++) {
                Number number = getNumberValue(list.get(i)).result().orElse(null);
                if (number == null) return DataResult.error(() -> "Not an int list: " + input);
                ints[i] = number.intValue();
            }
            return DataResult.success(IntStream.of(ints));
        });
    }

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    /**
     * DataFixerUpper declares this method abstract, so each format supplies its own; this stub
     * gives a default that appends to the list, or starts a one-element list when given null or
     * empty.
     */
    default DataResult<T> mergeToList(T list, T value) {
        if (list == null || list.equals(empty())) return DataResult.success(createList(Stream.of(value)));
        return getStream(list).map(values -> createList(Stream.concat(values, Stream.of(value))));
    }

    /**
     * This form is abstract in DataFixerUpper; here it defaults to merging a one-entry map.
     */
    default DataResult<T> mergeToMap(T map, T key, T value) {
        Map<T, T> one = new LinkedHashMap<>();
        one.put(key, value);
        return mergeToMap(map, one);
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        if (map == null || map.equals(empty())) return DataResult.success(createMap(values));
        return getMapValues(map).map(old -> {
            Map<String, Pair<T, T>> merged = new LinkedHashMap<>();
            old.forEach(p -> merged.put(keyText(p.getFirst()), p));
            values.forEach((k, v) -> merged.put(keyText(k), Pair.of(k, v)));
            return createMap(merged.values().stream());
        });
    }

    private String keyText(T key) {
        return getStringValue(key).result().orElseGet(() -> String.valueOf(key));
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    /**
     * This method is abstract in DataFixerUpper; here it defaults to rebuilding the map without
     * the entries whose key reads as that string.
     */
    default T remove(T input, String key) {
        return getMapValues(input).map(entries -> createMap(entries.filter(p -> !key.equals(getStringValue(p.getFirst()).result().orElse(null)))))
                .result().orElse(input);
    }

    // Copies a value of this format into another, by shape: map, list, string, number, then boolean.
    @SuppressWarnings("unchecked")
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        // DataFixerUpper declares convertTo abstract, with no shared default like this one.
        if (outOps == this) return (U) input;
        if (input == null || input.equals(empty())) return outOps.empty();
        DataResult<Stream<Pair<T, T>>> map = getMapValues(input);
        if (map.isSuccess()) {
            List<Pair<U, U>> entries = new ArrayList<>();
            map.getOrThrow().forEach(p -> entries.add(Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
            return outOps.createMap(entries.stream());
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) {
            List<U> values = new ArrayList<>();
            list.getOrThrow().forEach(v -> values.add(convertTo(outOps, v)));
            return outOps.createList(values.stream());
        }
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return outOps.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return outOps.createNumeric(number.getOrThrow());
        DataResult<Boolean> bool = getBooleanValue(input);
        if (bool.isSuccess()) return outOps.createBoolean(bool.getOrThrow());
        return outOps.empty();
    }
}
