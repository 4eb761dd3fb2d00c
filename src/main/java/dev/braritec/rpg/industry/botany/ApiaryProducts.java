/*
 * Turns vanilla honey bottles and honeycombs into region-tagged apiary products, and builds the
 * glazed foods and candles made from them. presentation writes an origin index from 0 to 3 under
 * PRODUCT and sets the model, name and lore. origin reads that index back. servings says how many
 * offhand foods one glaze uses, and glazed builds that many. All visible text goes through text,
 * which prefixes each translation key with "apiary.example_rpg.".
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.heraldry.HeraldryCatalog;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class ApiaryProducts {
    public static final String ORIGIN = "ForestApiaryOrigin"; public static final String TENDED = "ForestApiaryGarden";
    /**
     * Custom-data key that holds the origin index; origin() reads a missing key as -1.
     */
    public static final String PRODUCT = "forest_apiary_product";
    public static Component text(String key, Object... args) { return Component.translatable("apiary.example_rpg." + key, args); }
    /**
     * Region index n becomes key "region.n", so 2 resolves to "apiary.example_rpg.region.2".
     */
    public static Component region(int origin) { return text("region." + origin); }
    public static ItemStack presentation(ItemStack original, int origin) {
        // Out-of-range origins, including the -1 that flavour reports for a hive that is not full
        // or has no dominant region, return the very same instance unchanged.
        if (origin < 0 || origin > 3 || (!original.is(Items.HONEY_BOTTLE) && !original.is(Items.HONEYCOMB))) return original;
        // Works on a copy, so the caller's stack keeps its components; honey selects the honey_ or
        // wax_ keys used below.
        ItemStack result = original.copy(); boolean honey = result.is(Items.HONEY_BOTTLE);
        CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putInt(PRODUCT, origin));
        // For example, a honeycomb with origin 1 gets model "apiary_wax_1" and name key "wax.1".
        result.set(DataComponents.ITEM_MODEL, IndustryCatalog.id("apiary_" + (honey ? "honey_" : "wax_") + origin));
        result.set(DataComponents.CUSTOM_NAME, text((honey ? "honey." : "wax.") + origin));
        result.set(DataComponents.LORE, new ItemLore(List.of(text("provenance", region(origin)), text(honey ? "honey_use" : "wax_use")))); return result;
    }
    public static int origin(ItemStack stack) {
        // A stack without custom data reads as an empty tag and so yields -1.
        int value = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr(PRODUCT, -1);
        // The range check matches presentation's 0 to 3, and the item check means this tag on any
        // other item still reads as -1.
        return value >= 0 && value < 4 && (stack.is(Items.HONEY_BOTTLE) || stack.is(Items.HONEYCOMB)) ? value : -1;
    }
    /**
     * Offhand items used up by one glaze: 1 bread, or 4 cookies or sweet berries; 0 means the food
     * cannot be glazed.
     */
    public static int servings(ItemStack food) { return food.is(Items.BREAD) ? 1 : food.is(Items.COOKIE) || food.is(Items.SWEET_BERRIES) ? 4 : 0; }
    public static ItemStack glazed(Item food, int origin, int count) {
        ItemStack result = new ItemStack(food, count); FoodProperties base = result.get(DataComponents.FOOD);
        // Nutrition n becomes n+1, while saturation and canAlwaysEat are copied from the food's
        // own properties.
        result.set(DataComponents.FOOD, new FoodProperties(base.nutrition() + 1, base.saturation(), base.canAlwaysEat()));
        result.set(DataComponents.CUSTOM_NAME, text("glazed", food.getDefaultInstance().getHoverName(), region(origin)));
        // Any food other than bread or cookie gets the berries model, so callers must pass only
        // foods for which servings is nonzero.
        result.set(DataComponents.ITEM_MODEL, IndustryCatalog.id("apiary_glazed_" + (food == Items.BREAD ? "bread" : food == Items.COOKIE ? "cookie" : "berries")));
        // The glaze origin goes under its own key, separate from PRODUCT.
        result.set(DataComponents.LORE, new ItemLore(List.of(text("glazed_lore")))); CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putInt("forest_apiary_glaze", origin)); return result;
    }
    /**
     * Uses origin to pick one of four candle names; any value outside 0 to 3 throws an index
     * exception.
     */
    public static Item candle(int origin) { return HeraldryCatalog.item(new String[]{"yellow_candle","lime_candle","cyan_candle","white_candle"}[origin]); }
    private ApiaryProducts() {}
}
