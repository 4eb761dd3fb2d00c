/*
 * Maps a string stored in an item's custom data to a fixed meal definition and turns it into a
 * nutrition profile. A profile is returned only when the stack's registry item matches the item
 * that meal expects. Several keys share the same item but carry different group and hydration
 * values, so the custom-data key, not the item, decides the profile.
 */
package dev.braritec.rpg.nutrition;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Binds custom foods to their intended regional recipes and nutrition profiles. */
public final class RegionalCooking {
    public static final String KEY = "forest_regional_meal";
    private record Meal(String item, int groups, int hydration) {}
    private static final Map<String, Meal> MEALS = Map.of(
            "highland_ration", new Meal("braritec_rpg:salted_ration", 11, 0),
            "coastal_ration", new Meal("braritec_rpg:salted_ration", 18, 0),
            "root_preserve", new Meal("braritec_rpg:salted_ration", 20, 0),
            "berry_preserve", new Meal("minecraft:sweet_berries", 8, 0),
            "garden_pot", new Meal("braritec_rpg:garden_stew", 4, 3),
            "coastal_pot", new Meal("braritec_rpg:fishermans_chowder", 20, 4),
            "forest_porridge", new Meal("braritec_rpg:berry_porridge", 10, 2),
            "orchard_slices", new Meal("braritec_rpg:pumpkin_slice", 42, 0)
    );
    public static NutritionCatalog.Profile profile(ItemStack stack) {
        // A stack without custom data or without the key yields an empty string, which matches no
        // meal.
        String key = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr(KEY, "");
        Meal meal = MEALS.get(key);
        // Returns null both for unknown keys and for a key placed on the wrong item, such as a
        // garden_pot tag on a salted ration.
        if (meal == null || !BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(meal.item())) return null;
        // Regional meals never grant an effect benefit.
        return new NutritionCatalog.Profile(meal.groups(), meal.hydration(), NutritionCatalog.Benefit.NONE);
    }
    private RegionalCooking() {}
}
