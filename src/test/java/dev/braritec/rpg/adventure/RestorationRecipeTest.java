/*
 * Checks that carrying a discovery find teaches its restoration recipe on the journal's network pass,
 * and that a find left at home teaches nothing.
 */
package dev.braritec.rpg.adventure;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import org.junit.jupiter.api.Test;

class RestorationRecipeTest {
    private static ResourceKey<Recipe<?>> restoration(String find) {
        ResourceKey<Recipe<?>> key = ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("braritec_rpg", "restoration/" + find));
        var server = TestServer.host().server();
        if (server.getRecipeManager().byKey(key).isEmpty())
            server.getRecipeManager().add(new RecipeHolder<>(key, new ShapelessRecipe(new Recipe.CommonInfo(false), "", CraftingBookCategory.MISC,
                    new ItemStack(Items.IRON_PICKAXE), List.of(Ingredient.of(DiscoveryCatalog.item(find))))));
        return key;
    }

    @Test
    void carriedFindTeachesItsRestorationRecipe() {
        var player = TestServer.host().player();
        // relic_tide is carried; plan_ranger has a recipe but is never carried, which covers the
        // find left at home.
        ResourceKey<Recipe<?>> carried = restoration("relic_tide"), absent = restoration("plan_ranger");
        IndustryAdmission.at(1190, 3010, () -> {
            try {
                player.getInventory().add(new ItemStack(DiscoveryCatalog.item("relic_tide")));
                // Forty ticks cover the journal's network pass, which is when recipes are taught.
                TestServer.run("tick 40");
                assertTrue(player.getRecipeBook().contains(carried));
                assertFalse(player.getRecipeBook().contains(absent));
            } finally {
                // Removes the taught recipe from the book and both recipes from the manager, so
                // later tests start without them.
                player.getRecipeBook().remove(carried);
                TestServer.host().server().getRecipeManager().getRecipes().removeIf(h -> h.id().equals(carried) || h.id().equals(absent));
            }
        });
    }
}
