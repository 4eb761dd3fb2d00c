// Stand-in for Minecraft's net.minecraft.advancements.Advancement: parent, display and criterion names.
package net.minecraft.advancements;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, Optional<DisplayInfo> display, Set<String> criteria) {
    /** An advancement file: parent, display and criteria by name (each criterion's trigger and conditions are the game's to fire). */
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.optionalFieldOf("parent").forGetter(Advancement::parent),
            DisplayInfo.CODEC.optionalFieldOf("display").forGetter(Advancement::display),
            Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH).fieldOf("criteria").forGetter(advancement -> {
                Map<String, Dynamic<?>> criteria = new LinkedHashMap<>();
                for (String name : advancement.criteria()) criteria.put(name, new Dynamic<>(com.mojang.serialization.JsonOps.INSTANCE, new com.google.gson.JsonObject()));
                return criteria;
            }))
            .apply(instance, (parent, display, criteria) -> new Advancement(parent, display, new LinkedHashSet<>(criteria.keySet()))));
}
