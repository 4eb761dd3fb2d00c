// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values, kept by accessor id.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();
    private final Entity entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    protected SynchedEntityData(Entity entity, DataItem<?>[] items) {
        this.entity = entity;
        this.items = items;
    }

    /**
     * Unlike the game, which throws once an id passes 254, this stub gives out ids with no upper
     * bound.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_REGISTRY.containsKey(owner)) {
            id = ID_REGISTRY.get(owner) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_REGISTRY.containsKey(c)) {
                    parent = ID_REGISTRY.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        ID_REGISTRY.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = accessor.id() < items.length ? items[accessor.id()] : null;
        if (item == null) throw new IllegalArgumentException("Data value id not defined: " + accessor.id());
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return accessor.id() < items.length && items[accessor.id()] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !java.util.Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            if (entity != null) entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) {
            if (item != null && item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        dirty = false;
        return out;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items) if (item != null && !java.util.Objects.equals(item.value, item.initialValue)) out.add(item.value());
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            // The game throws here when the value's serializer differs from the item's, and after
            // the loop it also passes the whole list to the entity; this stub does neither.
            DataItem item = items[value.id()];
            item.value = value.value();
            if (entity != null) entity.onSyncedDataUpdated(item.accessor);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initialValue;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public T getValue() {
            return value;
        }

        public DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }
    }

    public static class Builder {
        private final Entity entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            while (items.size() <= accessor.id()) items.add(null);
            if (items.get(accessor.id()) != null) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.set(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            // The game's builder throws if any id that its entity's class defined was left out;
            // this stub keeps such gaps as null, and getItem rejects them only when they are used.
            return new SynchedEntityData(entity, items.toArray(new DataItem<?>[0]));
        }
    }
}
