// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: access to registries by key; the stand-in keeps them in a map.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key);

    @Override
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
    }

    class Mapped implements RegistryAccess {
        private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

        @SuppressWarnings("unchecked")
        @Override
        public synchronized <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            Registry<?> registry = registries.get(key);
            // Minecraft's registry access returns empty for a registry it lacks; this one tries
            // the built-in registries, then makes and keeps an empty one, so it never returns
            // empty.
            if (registry == null) registry = net.minecraft.core.registries.BuiltInRegistries.REGISTRY.getValue(key.identifier());
            if (registry == null) {
                registry = new MappedRegistry<>((ResourceKey<Registry<T>>) key);
                registries.put(key, registry);
            }
            return Optional.of((Registry<T>) registry);
        }

        public synchronized <T> Registry<T> add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
            registries.put(key, registry);
            return registry;
        }
    }
}
