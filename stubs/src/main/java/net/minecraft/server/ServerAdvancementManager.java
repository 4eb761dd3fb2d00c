// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: the loaded advancements, by id.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

/**
 * add fills only the id map, never the tree; the game's tree holds every loaded advancement.
 */
public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();
    private final net.minecraft.advancements.AdvancementTree tree = new net.minecraft.advancements.AdvancementTree();

    public void add(AdvancementHolder holder) {
        advancements.put(holder.id(), holder);
    }

    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    public net.minecraft.advancements.AdvancementTree tree() {
        return tree;
    }
}
