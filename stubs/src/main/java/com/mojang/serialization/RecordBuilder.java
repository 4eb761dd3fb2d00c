// Stand-in for DataFixerUpper's RecordBuilder: collects the encoded fields of a record, then merges them into the prefix.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private final List<Supplier<String>> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            if (value instanceof DataResult.Error<T> e) {
                errors.add(e.messageSupplier());
                e.partialValue().ifPresent(v -> entries.put(key, v));
            } else {
                entries.put(key, value.getOrThrow());
            }
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (result instanceof DataResult.Error<?> e) errors.add(e.messageSupplier());
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> merged = ops.mergeToMap(prefix, entries);
            if (errors.isEmpty()) return merged;
            List<Supplier<String>> all = List.copyOf(errors);
            Supplier<String> message = () -> String.join("; ", all.stream().map(Supplier::get).toList());
            return DataResult.error(message, merged.result().orElse(null));
        }
    }
}
