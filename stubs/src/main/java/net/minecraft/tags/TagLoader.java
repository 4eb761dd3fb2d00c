// Stand-in for Minecraft's net.minecraft.tags.TagLoader: merges the tag files of every pack for one registry (a later file adds to an earlier one unless it replaces it), resolves tags named inside tags and binds each tag to the registry's entries.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("TagLoader");

    private TagLoader() {
    }

    /** One value of a tag file: an entry or (with '#') another tag, required unless marked otherwise. */
    record Entry(Identifier id, boolean tag, boolean required) {
        static Entry of(JsonElement value) {
            boolean required = true;
            String text;
            if (value instanceof JsonObject object) {
                text = object.get("id").getAsString();
                required = !object.has("required") || object.get("required").getAsBoolean();
            } else {
                text = value.getAsString();
            }
            boolean tag = text.startsWith("#");
            return new Entry(Identifier.parse(tag ? text.substring(1) : text), tag, required);
        }
    }

    /**
     * Binds the tags of one registry from its tag files, given in pack order as (tag id, file). A tag
     * naming a required entry or tag that doesn't exist is left out, as the game does, and logged.
     * Returns the number of tags bound.
     */
    public static <T> int bind(Registry<T> registry, List<Map.Entry<Identifier, JsonElement>> files) {
        Map<Identifier, List<Entry>> declared = new LinkedHashMap<>();
        for (Map.Entry<Identifier, JsonElement> file : files) {
            JsonObject json = file.getValue().getAsJsonObject();
            List<Entry> entries = declared.computeIfAbsent(file.getKey(), id -> new ArrayList<>());
            if (json.has("replace") && json.get("replace").getAsBoolean()) entries.clear();
            for (JsonElement value : json.getAsJsonArray("values")) entries.add(Entry.of(value));
        }
        Map<Identifier, Set<Identifier>> resolved = new LinkedHashMap<>();
        int bound = 0;
        for (Identifier id : declared.keySet()) {
            Set<Identifier> members = resolve(registry, id, declared, resolved, new HashSet<>());
            if (members == null) continue;
            TagKey<T> tag = TagKey.create(registry.key(), id);
            for (Identifier member : members) {
                Holder.Reference<T> holder = registry.get(member).orElseThrow();
                if (registry instanceof MappedRegistry<T> mapped) mapped.bindTag(tag, holder.value());
                else holder.bindTag(tag);
            }
            bound++;
        }
        return bound;
    }

    private static <T> Set<Identifier> resolve(Registry<T> registry, Identifier id, Map<Identifier, List<Entry>> declared,
            Map<Identifier, Set<Identifier>> resolved, Set<Identifier> visiting) {
        if (resolved.containsKey(id)) return resolved.get(id);
        if (!visiting.add(id)) {
            LOGGER.error("Tag {} of {} names itself", id, registry.key().identifier());
            return null;
        }
        Set<Identifier> members = new LinkedHashSet<>();
        List<String> missing = new ArrayList<>();
        for (Entry entry : declared.get(id)) {
            if (entry.tag()) {
                Set<Identifier> inner = declared.containsKey(entry.id()) ? resolve(registry, entry.id(), declared, resolved, visiting) : null;
                if (inner != null) members.addAll(inner);
                else if (entry.required()) missing.add("#" + entry.id());
            } else if (registry.containsKey(entry.id())) {
                members.add(entry.id());
            } else if (entry.required()) {
                missing.add(entry.id().toString());
            }
        }
        visiting.remove(id);
        if (!missing.isEmpty()) {
            LOGGER.error("Couldn't load tag {} of {}: missing {}", id, registry.key().identifier(), missing);
            resolved.put(id, null);
            return null;
        }
        resolved.put(id, members);
        return members;
    }
}
