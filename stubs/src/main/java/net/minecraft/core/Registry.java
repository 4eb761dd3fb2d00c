// Stand-in for Minecraft's net.minecraft.core.Registry: a registry: a map from id to object, with holders.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, IdMap<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(Identifier id);

    default Optional<Holder.Reference<T>> get(int id) {
        T value = byId(id);
        return value == null ? Optional.empty() : getResourceKey(value).flatMap(this::get);
    }

    Optional<T> getOptional(Identifier id);

    Optional<T> getOptional(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<T> stream();

    Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag);

    IdMap<Holder<T>> asHolderIdMap();

    <V extends T> V registerValue(ResourceKey<T> key, V value);

    /** The entries by id; an id the registry doesn't hold fails to decode. */
    default com.mojang.serialization.Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(
                id -> containsKey(id) ? com.mojang.serialization.DataResult.success(getValue(id))
                        : com.mojang.serialization.DataResult.error(() -> "Unknown " + key().identifier() + " entry: " + id),
                this::getKey);
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.registerValue(ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return registry.registerValue(key, value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, Identifier.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        registry.registerValue(key, value);
        return registry.get(key).orElseThrow();
    }
}
