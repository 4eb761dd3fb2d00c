// Stand-in for Minecraft's net.minecraft.server.players.NameToIdCache: known player names by id.
package net.minecraft.server.players;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NameToIdCache {
    /**
     * Held in memory only; Minecraft also keeps this cache in a file.
     */
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();

    public void add(NameAndId entry) {
        byId.put(entry.id(), entry);
    }

    public Optional<NameAndId> get(UUID id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Optional<NameAndId> get(String name) {
        return byId.values().stream().filter(e -> e.name().equalsIgnoreCase(name)).findFirst();
    }
}
