/*
 * Lists the mill's item ids and builds their Item instances. The two woven garments become
 * GarmentItem, the flatbread gains food values, and the briquette gets fuel properties from
 * PressCatalog; every other id becomes a plain Item with IndustryCatalog's properties.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.textile.GarmentItem;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

public final class MillCatalog {
    public static final List<String> ITEMS = List.of("flour", "dough", "hearth_flatbread", "spindle_yarn",
            "woven_fabric", "woven_tunic", "woven_trousers", "pressed_briquette");
    private MillCatalog() {}
    /**
     * Looks the namespaced id up in the item registry, so it only finds items that are already
     * registered.
     */
    public static Item item(String id) { return BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(id)); }
    public static Item create(String id) {
        // Garments return early and never use IndustryCatalog.properties.
        if (id.equals("woven_tunic") || id.equals("woven_trousers")) return new GarmentItem(id);
        Item.Properties properties = IndustryCatalog.properties(id);
        // The flatbread restores 2 nutrition with a 0.3 saturation modifier.
        if (id.equals("hearth_flatbread"))
            properties.food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3F).build());
        if (id.equals("pressed_briquette")) properties = PressCatalog.fuelProperties(properties);
        return new Item(properties);
    }
}
