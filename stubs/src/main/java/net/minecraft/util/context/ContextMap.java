// Stand-in for Minecraft's net.minecraft.util.context.ContextMap: context values by typed key.
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class ContextMap {
    private final Map<ContextKey<?>, Object> params;

    public ContextMap() {
        this(new HashMap<>());
    }

    protected ContextMap(Map<ContextKey<?>, Object> params) {
        this.params = params;
    }

    public boolean has(ContextKey<?> key) {
        return params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) {
        return (T) params.get(key);
    }

    public <T> T getOrThrow(ContextKey<T> key) {
        T value = getOptional(key);
        if (value == null) throw new NoSuchElementException(key.name().toString());
        return value;
    }

    public static class Builder {
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
            if (value == null) params.remove(key);
            else params.put(key, value);
            return this;
        }

        /**
         * This takes no key set, so it checks no required or disallowed keys, unlike the game's
         * create, which throws on either.
         */
        public ContextMap create() {
            return new ContextMap(new HashMap<>(params));
        }
    }
}
