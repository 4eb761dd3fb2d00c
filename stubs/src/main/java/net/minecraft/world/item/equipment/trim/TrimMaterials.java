// Stand-in for Minecraft's net.minecraft.world.item.equipment.trim.TrimMaterials: the vanilla trim materials the mod names, registered by the host.
package net.minecraft.world.item.equipment.trim;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class TrimMaterials {
    // Fills a trim material registry (the host calls it when it makes the registry).
    public static void bootstrap(Registry<Object> registry) {
        for (String id : List.of("amethyst", "copper", "diamond", "emerald", "gold", "iron", "lapis", "netherite", "quartz", "redstone", "resin")) {
            ResourceKey<Object> key = ResourceKey.create(Registries.TRIM_MATERIAL, Identifier.withDefaultNamespace(id));
            if (!registry.containsKey(key)) Registry.register(registry, key, new TrimMaterial(Component.translatable("trim_material.minecraft." + id)));
        }
    }
}
