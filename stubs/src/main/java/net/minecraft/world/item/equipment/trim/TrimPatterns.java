// Stand-in for Minecraft's net.minecraft.world.item.equipment.trim.TrimPatterns: the vanilla trim patterns the mod names, registered by the host.
package net.minecraft.world.item.equipment.trim;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class TrimPatterns {
    // Fills a trim pattern registry (the host calls it when it makes the registry).
    public static void bootstrap(Registry<Object> registry) {
        for (String id : List.of("bolt", "coast", "dune", "eye", "flow", "host", "raiser", "rib", "sentry", "shaper", "silence", "snout",
                "spire", "tide", "vex", "ward", "wayfinder", "wild")) {
            ResourceKey<Object> key = ResourceKey.create(Registries.TRIM_PATTERN, Identifier.withDefaultNamespace(id));
            if (!registry.containsKey(key)) Registry.register(registry, key, new TrimPattern(key.identifier(), Component.translatable("trim_pattern.minecraft." + id)));
        }
    }
}
