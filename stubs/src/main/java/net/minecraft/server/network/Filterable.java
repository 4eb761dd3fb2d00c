// Stand-in for Minecraft's net.minecraft.server.network.Filterable: a value with an optional filtered form.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public T get(boolean filteredText) {
        return filteredText ? filtered.orElse(raw) : raw;
    }

    public <U> Filterable<U> map(java.util.function.Function<T, U> mapper) {
        return new Filterable<>(mapper.apply(raw), filtered.map(mapper));
    }

    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }
}
