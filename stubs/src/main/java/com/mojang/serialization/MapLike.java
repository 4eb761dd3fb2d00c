// Stand-in for DataFixerUpper's MapLike: read access to the entries of an encoded map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Map;
import java.util.stream.Stream;

public interface MapLike<T> {
    T get(T key);

    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        return new MapLike<>() {
            @Override
            public T get(T key) {
                // DataFixerUpper's forMap only looks the key up directly, and get(String) looks up
                // the created string key; this stub also compares keys by their string value.
                T value = map.get(key);
                if (value != null) return value;
                return ops.getStringValue(key).result().map(this::get).orElse(null);
            }

            @Override
            public T get(String key) {
                for (Map.Entry<T, T> e : map.entrySet()) {
                    if (key.equals(ops.getStringValue(e.getKey()).result().orElse(null))) return e.getValue();
                }
                return null;
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike" + map;
            }
        };
    }
}
