/*
 * Checks the profession gate on crafting as a crafting table runs it: when the grid changes
 * (CraftingMenu.slotsChanged), RecipeTierMixin empties what ShapelessRecipe.assemble makes of a
 * profession recipe above the player's level and keeps one within it; and when the player has lost the
 * level since, ResultPickupMixin empties the result slot on AbstractContainerMenu.clicked instead of
 * handing the result over.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Adds two temporary bread recipes whose group strings carry agriculture levels 30 and 50, then
 * drives a real CraftingMenu to check the profession gate. craft places one item in the grid and
 * recomputes the result, so the grid item chooses which recipe is tested. Each test raises the
 * player's agriculture, checks the result slot, and restores the saved profession data and
 * activity in a finally block. The second test lowers the level after the result is computed and
 * then takes the result with a click.
 */
class RecipeTierJobTest {
    /**
     * The profession's serialized name is written into each recipe's group string, in the form
     * forest_profession:<name>:<level>:pan.
     */
    private static final String AGRICULTURE = Profession.AGRICULTURE.getSerializedName();

    /**
     * Adding and removing recipes both go through this helper, so the ids built here must match in
     * both places.
     */
    private static ResourceKey<Recipe<?>> key(String path) {
        return ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("braritec_rpg", path));
    }

    /** Bread from wheat at agriculture 30, and from beetroot at agriculture 50. */
    @BeforeAll
    static void addRecipes() {
        var recipes = TestServer.host().server().getRecipeManager();
        // The two recipes differ only in their ingredient and the level in their group, so a wheat
        // grid matches the level-30 recipe and a beetroot grid matches the level-50 one.
        recipes.add(new RecipeHolder<>(key("tier2400_30"), new ShapelessRecipe(new Recipe.CommonInfo(false), "forest_profession:" + AGRICULTURE + ":30:pan",
                CraftingBookCategory.MISC, new ItemStack(Items.BREAD), List.of(Ingredient.of(Items.WHEAT)))));
        recipes.add(new RecipeHolder<>(key("tier2400_50"), new ShapelessRecipe(new Recipe.CommonInfo(false), "forest_profession:" + AGRICULTURE + ":50:pan",
                CraftingBookCategory.MISC, new ItemStack(Items.BREAD), List.of(Ingredient.of(Items.BEETROOT)))));
    }

    @AfterAll
    static void removeRecipes() {
        // Both holders are removed by id after every test in the class has run, so later tests
        // never match them.
        TestServer.host().server().getRecipeManager().getRecipes().removeIf(h -> h.id().equals(key("tier2400_30")) || h.id().equals(key("tier2400_50")));
    }

    /** Puts one item in the crafting table's grid and returns the menu, its result computed as the grid change does. */
    private static CraftingMenu craft(Item item) {
        var player = TestServer.host().player();
        CraftingMenu menu = new CraftingMenu(1, player.getInventory(), ContainerLevelAccess.create(player.level(), BlockPos.containing(player.position())));
        menu.getCraftSlots().setItem(0, new ItemStack(item));
        // slotsChanged is the step that computes result slot 0, and that is where the gated
        // assemble takes effect.
        menu.slotsChanged(menu.getCraftSlots());
        return menu;
    }

    @Test
    void craftingTableYieldsOnlyRecipesWithinTheLevel() {
        IndustryAdmission.at(2420, 4480, () -> {
            var player = TestServer.host().player();
            var data = ProfessionWork.data(player);
            // The activity is copied before any change, so the finally block can store the
            // original state back.
            var activity = ProfessionWork.activity(player).copy();
            try {
                // 10,000 agriculture points, with the profession active, must land at level 30 or
                // above but below 50: wheat yields bread while beetroot yields nothing.
                ProfessionWork.store(player, data.add(Profession.AGRICULTURE, 10_000).activate(Profession.AGRICULTURE, true), activity);
                assertTrue(craft(Items.WHEAT).getSlot(0).getItem().is(Items.BREAD));
                assertTrue(craft(Items.BEETROOT).getSlot(0).getItem().isEmpty());
            } finally {
                ProfessionWork.store(player, data, activity);
            }
        });
    }

    @Test
    void resultTakenAfterLosingTheLevelIsEmptied() {
        IndustryAdmission.at(2420, 4480, () -> {
            var player = TestServer.host().player();
            var data = ProfessionWork.data(player);
            var activity = ProfessionWork.activity(player).copy();
            try {
                ProfessionWork.store(player, data.add(Profession.AGRICULTURE, 10_000).activate(Profession.AGRICULTURE, true), activity);
                CraftingMenu menu = craft(Items.WHEAT);
                assertTrue(menu.getSlot(0).getItem().is(Items.BREAD));
                // The original data is stored after the result is already in slot 0, so the bread
                // remains while the player no longer holds the level.
                ProfessionWork.store(player, data, activity);
                menu.clicked(0, 0, ContainerInput.PICKUP, player);
                assertTrue(menu.getSlot(0).getItem().isEmpty());
                // Both the result slot and the carried stack are empty, so the click handed
                // nothing to the player.
                assertTrue(menu.getCarried().isEmpty());
            } finally {
                ProfessionWork.store(player, data, activity);
            }
        });
    }
}
