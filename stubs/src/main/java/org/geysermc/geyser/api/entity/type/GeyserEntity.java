// Stand-in for Geyser's GeyserEntity: an entity as a Bedrock session sees it; keeps data overrides and property values.
package org.geysermc.geyser.api.entity.type;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.api.entity.data.GeyserEntityDataType;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;

public class GeyserEntity {
    private final UUID uuid;
    private final Map<GeyserEntityDataType<?>, Object> overrides = new ConcurrentHashMap<>();
    private final Map<GeyserEntityProperty<?>, Object> properties = new ConcurrentHashMap<>();

    public GeyserEntity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID javaUuid() {
        return uuid;
    }

    public <T> void override(GeyserEntityDataType<T> type, T value) {
        if (value == null) overrides.remove(type);
        else overrides.put(type, type.typeClass().cast(value));
    }

    @SuppressWarnings("unchecked")
    public <T> T overridden(GeyserEntityDataType<T> type) {
        return (T) overrides.get(type);
    }

    public <T> void updateProperty(GeyserEntityProperty<T> property, T value) {
        if (value == null) properties.remove(property);
        else properties.put(property, value);
    }

    /** The data overrides and property values it holds, as " (NAME=VALUE, ...)", or nothing. */
    public String describe() {
        java.util.List<String> values = new java.util.ArrayList<>();
        overrides.forEach((type, value) -> values.add(type.name() + "=" + value));
        properties.forEach((property, value) -> values.add(property.identifier() + "=" + value));
        java.util.Collections.sort(values);
        return values.isEmpty() ? "" : " (" + String.join(", ", values) + ")";
    }

    @SuppressWarnings("unchecked")
    public <T> T property(GeyserEntityProperty<T> property) {
        return (T) properties.getOrDefault(property, property.defaultValue());
    }
}
