// Stand-in for Geyser's GeyserDefineEntitiesEvent: collects the custom entity kinds listeners register.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.entity.custom.CustomEntityDefinition;

public class GeyserDefineEntitiesEvent implements Event {
    private final List<CustomEntityDefinition> definitions = new ArrayList<>();

    public void register(CustomEntityDefinition definition) {
        definitions.add(definition);
    }

    public List<CustomEntityDefinition> definitions() {
        return List.copyOf(definitions);
    }
}
