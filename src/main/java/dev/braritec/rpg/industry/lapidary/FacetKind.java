/*
 * Lists the two gem kinds, each with the id saved in item data and used for registry lookups, and
 * the vanilla block it is cut from.
 */
package dev.braritec.rpg.industry.lapidary;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum FacetKind {
    AMETHYST("faceted_amethyst", Items.AMETHYST_BLOCK),
    QUARTZ("faceted_quartz", Items.QUARTZ_BLOCK);

    public final String id;
    public final Item input;

    FacetKind(String id, Item input) { this.id = id; this.input = input; }

    public Item item() {
        return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id));
    }

    /**
     * A plain search over the values. An unknown or empty id gives null, which FacetBinding's
     * constructor then rejects.
     */
    public static FacetKind from(String id) {
        for (FacetKind k : values()) if (k.id.equals(id)) return k;
        return null;
    }
}
