// Stand-in for Geyser's EntityData: the entities one Bedrock session currently tracks, by Java UUID.
package org.geysermc.geyser.api.entity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.api.entity.type.GeyserEntity;

public class EntityData {
    private final Map<UUID, GeyserEntity> entities = new ConcurrentHashMap<>();

    public void track(GeyserEntity entity) {
        entities.put(entity.javaUuid(), entity);
    }

    public void untrack(UUID uuid) {
        entities.remove(uuid);
    }

    public GeyserEntity byUuid(UUID uuid) {
        return uuid == null ? null : entities.get(uuid);
    }
}
