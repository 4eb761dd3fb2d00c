// Stand-in for Geyser's ItemMappings: one protocol palette's item mappings, by Java item id.
package org.geysermc.geyser.registry.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ItemMappings {
    private final Map<Integer, ItemMapping> mappings = new ConcurrentHashMap<>();

    public void put(int javaId, ItemMapping mapping) {
        mappings.put(javaId, mapping);
    }

    public ItemMapping getMapping(int javaId) {
        return mappings.get(javaId);
    }
}
