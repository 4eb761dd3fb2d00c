// Stand-in for Minecraft's net.minecraft.world.entity.ai.gossip.GossipContainer: what villagers have heard about each player, by gossip type.
package net.minecraft.world.entity.ai.gossip;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GossipContainer {
    private final Map<UUID, Object2IntMap<GossipType>> gossips = new HashMap<>();

    public void add(UUID target, GossipType type, int value) {
        Object2IntMap<GossipType> entries = gossips.computeIfAbsent(target, id -> new Object2IntOpenHashMap<>());
        // Values add up with no cap, unlike Minecraft, which holds each gossip type to its
        // maximum.
        entries.put(type, entries.getInt(type) + value);
    }

    public void remove(UUID target, GossipType type) {
        Object2IntMap<GossipType> entries = gossips.get(target);
        if (entries != null) entries.removeInt(type);
    }

    public Map<UUID, Object2IntMap<GossipType>> getGossipEntries() {
        return gossips;
    }
}
