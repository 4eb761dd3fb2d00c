// Stand-in for Minecraft's net.minecraft.advancements.AdvancementTree: the loaded advancements as nodes under their roots; one whose parent is missing is left out.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.slf4j.LoggerFactory;

public class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();
    private final List<AdvancementNode> roots = new ArrayList<>();

    /** Adds the advancements, parents before children; those whose parent never comes are dropped with a warning. */
    public void addAll(Collection<AdvancementHolder> holders) {
        List<AdvancementHolder> pending = new ArrayList<>(holders);
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            for (var iterator = pending.iterator(); iterator.hasNext(); ) {
                AdvancementHolder holder = iterator.next();
                Identifier parent = holder.value().parent().orElse(null);
                if (parent != null && !nodes.containsKey(parent)) continue;
                AdvancementNode node = new AdvancementNode(holder, parent == null ? null : nodes.get(parent));
                nodes.put(holder.id(), node);
                if (parent == null) roots.add(node);
                iterator.remove();
                progress = true;
            }
        }
        if (!pending.isEmpty()) LoggerFactory.getLogger("Advancements").warn("Couldn't load advancements: {}", pending);
    }

    public AdvancementNode get(Identifier id) {
        return nodes.get(id);
    }

    public Collection<AdvancementNode> nodes() {
        return nodes.values();
    }

    public Iterable<AdvancementNode> roots() {
        return roots;
    }
}
