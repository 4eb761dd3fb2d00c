// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: templates by id, read from the data packs' structure/ files when first asked for.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class StructureTemplateManager {
    private final Map<Identifier, StructureTemplate> templates = new HashMap<>();

    /**
     * A miss is not kept, so an unknown id is looked up on the classpath again on every call,
     * where the game remembers empty results too.
     */
    public Optional<StructureTemplate> get(Identifier id) {
        StructureTemplate template = templates.get(id);
        if (template == null) {
            template = read(id);
            if (template != null) templates.put(id, template);
        }
        return Optional.ofNullable(template);
    }

    public StructureTemplate getOrCreate(Identifier id) {
        return get(id).orElseGet(() -> templates.computeIfAbsent(id, key -> new StructureTemplate()));
    }

    /** The template in data/<namespace>/structure/<path>.nbt of the data on the classpath (the mod's over the stand-in's), or null. */
    private static StructureTemplate read(Identifier id) {
        String name = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try {
            java.util.List<java.net.URL> found = java.util.Collections.list(StructureTemplateManager.class.getClassLoader().getResources(name));
            if (found.isEmpty()) return null;
            try (java.io.InputStream in = found.getLast().openStream()) {
                StructureTemplate template = new StructureTemplate();
                template.load(net.minecraft.nbt.NbtIo.readCompressed(in, net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
                return template;
            }
        } catch (java.io.IOException error) {
            throw new java.io.UncheckedIOException(error);
        }
    }

    public void remove(Identifier id) {
        templates.remove(id);
    }
}
