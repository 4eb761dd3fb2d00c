// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: a reference to an entity by UUID that resolves it in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public class EntityReference<T extends Entity> {
    private final UUID uuid;
    private T entity;

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    private EntityReference(T entity) {
        this.uuid = entity.getUUID();
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity);
    }

    public static <T extends Entity> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid);
    }

    public UUID getUUID() {
        return uuid;
    }

    public T getEntity() {
        return entity != null && !entity.isRemoved() ? entity : null;
    }

    @SuppressWarnings("unchecked")
    public <S extends Entity> S getEntity(Level level, Class<S> type) {
        // An entity found through the level is not kept, unlike Minecraft's reference, which holds
        // on to the entity it resolves until that entity is removed.
        Entity found = entity != null && !entity.isRemoved() ? entity : level == null ? null : level.getEntity(uuid);
        return type.isInstance(found) ? (S) found : null;
    }

    public boolean matches(Entity other) {
        return other != null && uuid.equals(other.getUUID());
    }
}
