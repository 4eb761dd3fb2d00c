/*
 * Gives a dimension a readable name for menu text and records. Each dimension has the translation
 * key "dimension.braritec_rpg.<namespace>.<path>"; the three vanilla dimensions fall back to their
 * Spanish names, and any other dimension falls back to its path with underscores turned into
 * spaces and the first letter capitalised ("deep_dark_caves" reads "Deep dark caves"). An id that
 * cannot be read (a damaged record) is shown as an unknown place.
 */
package dev.braritec.rpg.industry.ui;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionLabels {
    private static final Map<String, String> VANILLA = Map.of(
            "minecraft:overworld", "Superficie",
            "minecraft:the_nether", "El Nether",
            "minecraft:the_end", "El End");

    private DimensionLabels() {}

    public static Component name(ResourceKey<Level> dimension) {
        return dimension == null ? unknown() : name(dimension.identifier());
    }

    public static Component name(Identifier dimension) {
        if (dimension == null) return unknown();
        String id = dimension.toString();
        String fallback = VANILLA.get(id);
        if (fallback == null) {
            String path = dimension.getPath().replace('_', ' ').replace('/', ' ').trim();
            fallback = path.isEmpty() ? id : path.substring(0, 1).toUpperCase(Locale.ROOT) + path.substring(1);
        }
        return Component.translatableWithFallback("dimension.braritec_rpg." + dimension.getNamespace() + "."
                + dimension.getPath().replace('/', '.'), fallback);
    }

    private static Component unknown() {
        return Component.translatableWithFallback("dimension.braritec_rpg.unknown", "Lugar desconocido");
    }
}
