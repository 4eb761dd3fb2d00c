/*
 * Checks, for every protocol palette Geyser has built, that each braritec_rpg item maps back to
 * its own Java registry id and to a Bedrock identifier equal to its namespaced id. Everything in
 * Geyser is reached by reflection. Failures are collected into a missing list rather than stopping
 * the scan, and the first result computed with at least one palette is cached for later calls.
 */
package dev.braritec.rpg.bedrock;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/** Verifies every installed custom item against Geyser's item mapping palettes. */
final class BedrockPublishedItems {
    /**
     * Once set, it is never recomputed, so a result with missing entries stays cached too.
     */
    private static Map<String, Object> verified;

    static Map<String, Object> evidence() throws ReflectiveOperationException {
        if (verified != null) return verified;
        Object registry = Class.forName("org.geysermc.geyser.registry.Registries").getField("ITEMS").get(null);
        Map<?, ?> versions = (Map<?, ?>) registry.getClass().getMethod("get").invoke(registry);
        Class<?> mappingClass = Class.forName("org.geysermc.geyser.registry.type.ItemMappings");
        Class<?> entryClass = Class.forName("org.geysermc.geyser.registry.type.ItemMapping");
        Class<?> javaClass = Class.forName("org.geysermc.geyser.item.type.Item");
        var missing = new ArrayList<String>();
        int mapped = 0;
        int blockItems = 0;
        // Counts are per palette, so an item mapped correctly in three palettes adds three to
        // mappedInstances.
        for (var version : versions.entrySet()) {
            for (Item item : BuiltInRegistries.ITEM) {
                Identifier id = BuiltInRegistries.ITEM.getKey(item);
                if (!id.getNamespace().equals("braritec_rpg")) continue;
                int javaId = BuiltInRegistries.ITEM.getId(item);
                Object entry = mappingClass.getMethod("getMapping", int.class).invoke(version.getValue(), javaId);
                Object nativeItem = entryClass.getMethod("getJavaItem").invoke(entry);
                String bedrock = (String) entryClass.getMethod("getBedrockIdentifier").invoke(entry);
                // For example, an item with registry id 1200 and key braritec_rpg:x passes only
                // if the entry reports javaId 1200 and Bedrock identifier "braritec_rpg:x".
                if (((int) javaClass.getMethod("javaId").invoke(nativeItem)) != javaId || !bedrock.equals(id.toString())) {
                    missing.add(version.getKey() + ":" + id + "=>" + bedrock);
                } else {
                    mapped++;
                    if (item instanceof BlockItem) blockItems++;
                }
            }
        }
        // An empty palette map is never complete, since no item could have been checked.
        Map<String, Object> result = Map.of(
                "complete", !versions.isEmpty() && missing.isEmpty(),
                "protocolPalettes", versions.size(),
                "mappedInstances", mapped,
                "blockItemInstances", blockItems,
                "missing", missing,
                "scope", "BUILT_GEYSER_ITEM_PALETTES_NOT_DEVICE_RENDER_ACCEPTANCE");
        // Without palettes the result is not cached, so a later call can verify once Geyser has
        // built them.
        if (!versions.isEmpty()) verified = result;
        return result;
    }

    private BedrockPublishedItems() {}
}
