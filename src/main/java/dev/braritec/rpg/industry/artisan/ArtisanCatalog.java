/*
 * Builds and looks up the four artisan items by short id. create gives each item the shared
 * properties from IndustryCatalog, a stack limit and one translated usage line as lore, and item
 * resolves an id back to its registered item.
 */
package dev.braritec.rpg.industry.artisan;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;

/** Item definitions for the artisan tools; the wax mould does not stack. */
public final class ArtisanCatalog {
    public static final List<String> IDS = List.of("amethyst_lens", "copper_clockwork", "wax_mould", "resin_finish");

    public static Item item(String id){return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id));}

    public static Item create(String id) {
        // Only wax_mould is capped at a stack of one; every other id in IDS stacks to 64.
        return new Item(IndustryCatalog.properties(id).stacksTo(id.equals("wax_mould") ? 1 : 64)
                .component(DataComponents.LORE, new ItemLore(List.of(Component.translatable("artisan."
                        +"braritec_rpg"+".use."+id)))));
    }

    private ArtisanCatalog(){}
}
