// Stand-in for Geyser's GeyserDefineCustomItemsEvent: collects custom items for Java items and modded items a listener registers.
package org.geysermc.geyser.api.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.geysermc.event.Event;
import org.geysermc.geyser.api.item.custom.v2.CustomItemDefinition;
import org.geysermc.geyser.api.item.custom.v2.NonVanillaCustomItemDefinition;
import org.geysermc.geyser.api.util.Identifier;

public class GeyserDefineCustomItemsEvent implements Event {
    private final List<Map.Entry<Identifier, CustomItemDefinition>> customItems = new ArrayList<>();
    private final List<NonVanillaCustomItemDefinition> nonVanillaItems = new ArrayList<>();

    public void register(Identifier javaItem, CustomItemDefinition definition) {
        customItems.add(Map.entry(javaItem, definition));
    }

    public void register(NonVanillaCustomItemDefinition definition) {
        for (NonVanillaCustomItemDefinition existing : nonVanillaItems) {
            if (existing.bedrockIdentifier().equals(definition.bedrockIdentifier())) {
                throw new IllegalStateException("Custom item " + definition.bedrockIdentifier() + " registered twice");
            }
        }
        nonVanillaItems.add(definition);
    }

    public List<Map.Entry<Identifier, CustomItemDefinition>> customItems() {
        return List.copyOf(customItems);
    }

    public List<NonVanillaCustomItemDefinition> nonVanillaItems() {
        return List.copyOf(nonVanillaItems);
    }
}
