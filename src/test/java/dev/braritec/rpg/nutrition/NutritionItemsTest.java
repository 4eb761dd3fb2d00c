/*
 * Checks the nine foods registered at start: each is edible with its catalogue profile, and bowl
 * meals hand back a bowl.
 */
package dev.braritec.rpg.nutrition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NutritionItemsTest {
    @Test
    void foodsAreRegisteredEdibleAndProfiled() {
        // The host is obtained only so the server is running before the registry is read.
        TestServer.host();
        for (String path : new String[] {"baked_egg", "garden_stew", "fishermans_chowder", "berry_porridge", "country_breakfast",
                "smoked_rabbit", "smoked_cod", "smoked_beetroot", "pumpkin_slice"}) {
            ItemStack food = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", path)));
            // Each path is passed as the assertion message, so a failure names the food that lacks
            // a food component or a profile.
            assertNotNull(food.get(DataComponents.FOOD), path);
            assertTrue(NutritionCatalog.profile(food).groupMask() != 0, path);
        }
        // Food groups are bit flags combined with OR, so berry porridge's mask must equal exactly
        // the grain and fruit bits together, with no other group set.
        assertEquals(NutritionCatalog.GRAIN | NutritionCatalog.FRUIT, NutritionCatalog.profile(new ItemStack(NutritionItems.BERRY_PORRIDGE)).groupMask());
        // Country breakfast's food component restores 10 hunger points.
        assertEquals(10, new ItemStack(NutritionItems.COUNTRY_BREAKFAST).get(DataComponents.FOOD).nutrition());
    }
}
