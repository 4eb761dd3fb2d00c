// Stand-in for Geyser's Registries: the item palettes per protocol version and the loaded resource packs.
package org.geysermc.geyser.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.geysermc.geyser.api.pack.ResourcePack;
import org.geysermc.geyser.registry.type.ItemMappings;

public class Registries {
    public static final MappedRegistry<Integer, ItemMappings> ITEMS = new MappedRegistry<>();
    public static final MappedRegistry<String, ResourcePack> RESOURCE_PACKS = new MappedRegistry<>();

    private Registries() {
    }

    // A registry whose contents are one map.
    public static class MappedRegistry<K, V> {
        private final Map<K, V> map = new ConcurrentHashMap<>();

        public Map<K, V> get() {
            return map;
        }
    }
}
