/*
 * An Item subclass used for every nutrition food; it passes its properties straight to Item.
 */
package dev.braritec.rpg.nutrition;

import net.minecraft.world.item.Item;

final class NutritionFoodItem extends Item {
    NutritionFoodItem(Properties properties, String path) {
        super(properties);
    }

}
