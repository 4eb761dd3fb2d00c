// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: the registry implementation: maps from id to object and back, in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * One class covers both of Minecraft's plain and defaulted registries. With no default id, unknown
 * ids, keys, values and numeric ids give null as in the plain registry. With a default id they
 * give the default entry or key, as Minecraft's defaulted registry does.
 */
public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, Set<Holder<T>>> tags = new HashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> namedSets = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized <V extends T> V registerValue(ResourceKey<T> entryKey, V value) {
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        Holder.Reference<T> old = byId.put(entryKey.identifier(), holder);
        if (old != null) byNumber.set(byNumber.indexOf(old.value()), value);
        else byNumber.add(value);
        byValue.put(value, holder);
        return value;
    }

    public synchronized void bindTag(TagKey<T> tag, T value) {
        Holder.Reference<T> holder = byValue.get(value);
        if (holder == null) return;
        holder.bindTag(tag);
        HolderSet.Named<T> named = named(tag);
        if (tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).add(holder)) named.contents().add(holder);
    }

    /** The registry's named set of a tag: one list kept per tag and filled as the tag binds, so a set asked for before binding sees its members once bound. */
    private HolderSet.Named<T> named(TagKey<T> tag) {
        return namedSets.computeIfAbsent(tag, t -> new HolderSet.Named<>(t, new java.util.concurrent.CopyOnWriteArrayList<>(tags.getOrDefault(t, Set.of()))));
    }

    private T defaultValue() {
        Holder.Reference<T> holder = defaultId == null ? null : byId.get(defaultId);
        return holder == null ? null : holder.value();
    }

    @Override
    public Identifier getDefaultKey() {
        return defaultId;
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> holder = id == null ? null : byId.get(id);
        return holder != null ? holder.value() : defaultValue();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? defaultValue() : getValue(entryKey.identifier());
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().identifier() : defaultId;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.key());
    }

    @Override
    public synchronized int getId(T value) {
        for (int i = 0; i < byNumber.size(); i++) if (byNumber.get(i) == value) return i;
        return -1;
    }

    @Override
    public synchronized T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : defaultValue();
    }

    @Override
    public synchronized int size() {
        return byId.size();
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) {
        return containsKey(entryKey.identifier());
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return get(id).map(Holder.Reference::value);
    }

    @Override
    public Optional<T> getOptional(ResourceKey<T> entryKey) {
        return get(entryKey).map(Holder.Reference::value);
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder : Holder.direct(value);
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return new LinkedHashSet<>(byId.keySet());
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> entries = new LinkedHashMap<>();
        for (Holder.Reference<T> holder : byId.values()) entries.put(holder.key(), holder.value());
        return entries.entrySet();
    }

    @Override
    public synchronized Stream<T> stream() {
        return new ArrayList<>(byNumber).stream();
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return new ArrayList<>(byId.values()).stream();
    }

    @Override
    public synchronized HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        return named(tag);
    }

    @Override
    public synchronized Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return new ArrayList<>(tags.getOrDefault(tag, Set.of()));
    }

    @Override
    public IdMap<Holder<T>> asHolderIdMap() {
        return new IdMap<>() {
            @Override public int getId(Holder<T> holder) { return MappedRegistry.this.getId(holder.value()); }
            @Override public Holder<T> byId(int id) { T value = MappedRegistry.this.byId(id); return value == null ? null : wrapAsHolder(value); }
            @Override public int size() { return MappedRegistry.this.size(); }
            @Override public java.util.Iterator<Holder<T>> iterator() { return stream().map(MappedRegistry.this::wrapAsHolder).iterator(); }
        };
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
