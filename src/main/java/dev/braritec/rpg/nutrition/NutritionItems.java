/*
 * Registers nine foods while the class initializes, one static field each, giving each its
 * nutrition, saturation, stack size and, for bowl foods, bowl return. initialize, guarded to run
 * once, adds them all to the food and drinks creative tab. ALL must stay below the item fields,
 * because static fields initialize in textual order and an earlier list would hold nulls.
 */
package dev.braritec.rpg.nutrition;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class NutritionItems {
    private static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = ResourceKey.create(
            Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("food_and_drinks"));

    public static final Item BAKED_EGG = register("baked_egg", 4, 2.4f, false, 64);
    public static final Item GARDEN_STEW = register("garden_stew", 8, 7.2f, true, 16);
    public static final Item FISHERMANS_CHOWDER = register("fishermans_chowder", 9, 9.0f, true, 16);
    public static final Item BERRY_PORRIDGE = register("berry_porridge", 7, 6.0f, true, 16);
    public static final Item COUNTRY_BREAKFAST = register("country_breakfast", 10, 10.0f, true, 16);
    public static final Item SMOKED_RABBIT = register("smoked_rabbit", 6, 6.0f, false, 64);
    public static final Item SMOKED_COD = register("smoked_cod", 6, 5.5f, false, 64);
    public static final Item SMOKED_BEETROOT = register("smoked_beetroot", 4, 3.2f, false, 64);
    public static final Item PUMPKIN_SLICE = register("pumpkin_slice", 2, 1.8f, false, 64);

    private static final List<Item> ALL = List.of(BAKED_EGG, GARDEN_STEW, FISHERMANS_CHOWDER,
            BERRY_PORRIDGE, COUNTRY_BREAKFAST, SMOKED_RABBIT, SMOKED_COD, SMOKED_BEETROOT,
            PUMPKIN_SLICE);

    private static boolean initialized;

    private NutritionItems() {
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        CreativeModeTabEvents.modifyOutputEvent(FOOD_AND_DRINKS).register(entries -> ALL.forEach(entries::accept));
    }

    /**
     * The id is set on the properties before the item is built, since the key is required at
     * construction. The third FoodProperties argument is false, so these foods are not edible at
     * full hunger.
     */
    private static Item register(String path, int nutrition, float saturation, boolean bowl,
                                 int stackSize) {
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", path);
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id);
        Item.Properties properties = new Item.Properties()
                .setId(key)
                .stacksTo(stackSize)
                .food(new FoodProperties(nutrition, saturation, false));
        // Bowl foods leave an empty bowl behind once eaten.
        if (bowl) properties.usingConvertsTo(Items.BOWL);
        return Registry.register(BuiltInRegistries.ITEM, key,
                new NutritionFoodItem(properties, path));
    }
}
