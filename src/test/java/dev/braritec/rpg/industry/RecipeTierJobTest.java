/*
 * Checks the profession gate RecipeTierMixin and ResultPickupMixin apply to crafting results
 * (ProfessionRecipes.permits): profession recipes need the level named in their group, malformed
 * groups are refused, and ordinary recipes are always allowed.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionRecipes;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipeTierJobTest {

    private static ShapelessRecipe recipe(String group) {
        return new ShapelessRecipe(new Recipe.CommonInfo(false), group, CraftingBookCategory.MISC, new ItemStack(Items.BREAD), List.of());
    }

    @Test
    void professionRecipesNeedTheirLevel() {
        IndustryAdmission.at(2420, 4480, () -> {
            var player = TestServer.host().player();
            var data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            String id = Profession.AGRICULTURE.getSerializedName();
            try {
                ProfessionWork.store(player, data.add(Profession.AGRICULTURE, 10_000).activate(Profession.AGRICULTURE, true), activity);
                assertEquals(36, ProfessionWork.level(player, Profession.AGRICULTURE));
                assertTrue(ProfessionRecipes.permits(player, recipe("forest_profession:" + id + ":15:pan")));
                assertTrue(ProfessionRecipes.permits(player, recipe("forest_profession:" + id + ":30:pan")));
                assertFalse(ProfessionRecipes.permits(player, recipe("forest_profession:" + id + ":50:pan")));
                assertFalse(ProfessionRecipes.permits(player, recipe("forest_profession:" + id + ":20:pan")));
                assertFalse(ProfessionRecipes.permits(player, recipe("forest_profession:" + id + ":15")));
                assertFalse(ProfessionRecipes.permits(player, recipe("forest_profession:nadie:15:pan")));
                assertFalse(ProfessionRecipes.permits(null, recipe("forest_profession:" + id + ":15:pan")));
                assertTrue(ProfessionRecipes.permits(null, recipe("pan")));
            } finally {
                ProfessionWork.store(player, data, activity);
            }
        });
    }
}
