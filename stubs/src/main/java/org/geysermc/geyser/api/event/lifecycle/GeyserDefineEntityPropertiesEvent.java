// Stand-in for Geyser's GeyserDefineEntityPropertiesEvent: collects the Bedrock entity properties listeners register.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.entity.property.GeyserEntityProperty;
import org.geysermc.geyser.api.util.Identifier;

public class GeyserDefineEntityPropertiesEvent implements Event {
    private final List<GeyserEntityProperty<?>> properties = new ArrayList<>();

    private <T> GeyserEntityProperty<T> add(Identifier entity, Identifier name, T defaultValue) {
        for (GeyserEntityProperty<?> existing : properties) {
            if (existing.entity().equals(entity) && existing.identifier().equals(name)) {
                throw new IllegalStateException("Property " + name + " already registered for " + entity);
            }
        }
        GeyserEntityProperty<T> property = new GeyserEntityProperty<>(entity, name, defaultValue);
        properties.add(property);
        return property;
    }

    /**
     * In this stub, min and max only drive the order check and stand in for a null default; the
     * returned property keeps no range, whereas Geyser's integer properties keep theirs for the
     * Bedrock client.
     */
    public GeyserEntityProperty<Integer> registerIntegerProperty(Identifier entity, Identifier name, int min, int max, Integer defaultValue) {
        if (min > max) throw new IllegalArgumentException("min > max");
        return add(entity, name, defaultValue == null ? min : defaultValue);
    }

    public GeyserEntityProperty<Float> registerFloatProperty(Identifier entity, Identifier name, float min, float max, Float defaultValue) {
        if (min > max) throw new IllegalArgumentException("min > max");
        return add(entity, name, defaultValue == null ? min : defaultValue);
    }

    public GeyserEntityProperty<Boolean> registerBooleanProperty(Identifier entity, Identifier name, boolean defaultValue) {
        return add(entity, name, defaultValue);
    }

    public List<GeyserEntityProperty<?>> properties() {
        return List.copyOf(properties);
    }
}
