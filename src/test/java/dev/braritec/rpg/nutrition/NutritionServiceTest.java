/*
 * Checks the diet update when a food is eaten (beginFood/finishFood, reported by /dieta), eating a
 * vanilla bread through its use and the player's ticks (hunger restored, the meal recorded), a bowl
 * food leaving its bowl, and the diet rules for variety, repetition and prepared meals.
 */
package dev.braritec.rpg.nutrition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class NutritionServiceTest {
    @Test
    void eatingRecordsTheMealShownByDieta() {
        var player = TestServer.host().player();
        // The player's own diet is saved and put back in finally, so later tests see it unchanged.
        var saved = NutritionAttachments.get(player);
        try {
            NutritionAttachments.set(player, DietData.initial());
            // With a fresh diet and no beginFood before it, finishFood has no pending food and
            // returns false.
            assertFalse(NutritionService.finishFood(player));
            // Each beginFood/finishFood pair records one meal, so two breads are recorded before
            // /dieta is asked.
            NutritionService.beginFood(player, new ItemStack(Items.BREAD));
            assertTrue(NutritionService.finishFood(player));
            NutritionService.beginFood(player, new ItemStack(Items.BREAD));
            assertTrue(NutritionService.finishFood(player));
            // The status arguments must read exactly 1, 4, 2 and 0 after the two breads.
            assertTrue(TestServer.run("/dieta").contains("command.braritec_rpg.diet.status[1, 4, 2, 0]"));
        } finally {
            NutritionAttachments.set(player, saved);
            TestServer.run("tick 1");
        }
    }

    /* Food level 10: the bread's use, still eaten after 31 ticks, finishes on the 32nd with 15, an empty hand and one meal on /dieta. */
    @Test
    void eatingBreadRestoresHungerAndRecordsTheMeal() {
        IndustryAdmission.at(2570, 4270, () -> {
            var player = TestServer.host().player();
            var saved = NutritionAttachments.get(player);
            // The real food level is saved so finally can put it back after it is forced to 10.
            int food = player.getFoodData().getFoodLevel();
            try {
                NutritionAttachments.set(player, DietData.initial());
                // Starting from 10 makes the bread's five hunger points show as exactly 15
                // afterwards.
                player.getFoodData().setFoodLevel(10);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD));
                Items.BREAD.use(player.level(), player, InteractionHand.MAIN_HAND);
                TestServer.run("tick 31");
                assertTrue(player.isUsingItem());
                TestServer.run("tick 1");
                assertFalse(player.isUsingItem());
                assertEquals(15, player.getFoodData().getFoodLevel());
                // The one bread is used up, leaving the hand empty.
                assertTrue(player.getMainHandItem().isEmpty());
                assertTrue(TestServer.run("/dieta").contains("command.braritec_rpg.diet.status[1, "));
            } finally {
                NutritionAttachments.set(player, saved);
                player.getFoodData().setFoodLevel(food);
            }
        });
    }

    /* One garden stew eaten through its use: the hand holds the empty bowl. */
    @Test
    void eatingAGardenStewLeavesItsBowl() {
        IndustryAdmission.at(2570, 4280, () -> {
            var player = TestServer.host().player();
            var saved = NutritionAttachments.get(player);
            int food = player.getFoodData().getFoodLevel();
            try {
                player.getFoodData().setFoodLevel(10);
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(NutritionItems.GARDEN_STEW));
                NutritionItems.GARDEN_STEW.use(player.level(), player, InteractionHand.MAIN_HAND);
                // 32 ticks is the same full eating time the bread test needs before the use
                // finishes.
                TestServer.run("tick 32");
                assertTrue(player.getMainHandItem().is(Items.BOWL));
                // Exactly one bowl replaces the single stew.
                assertEquals(1, player.getMainHandItem().getCount());
            } finally {
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                NutritionAttachments.set(player, saved);
                player.getFoodData().setFoodLevel(food);
            }
        });
    }

    @Test
    void varietyBonusOnlyForNewCategoriesAndBalanceFromFour() {
        // The first protein eaten on an empty diet is a new category, so it earns the saturation
        // bonus.
        var first = DietRules.consume(DietData.initial(), NutritionCatalog.PROTEIN);
        assertEquals(DietRules.NEW_CATEGORY_SATURATION_BONUS, first.varietyBonus());
        // Eating protein again gives no variety bonus and raises the repetition streak to 2.
        var repeat = DietRules.consume(first.updated(), NutritionCatalog.PROTEIN);
        assertEquals(0.0F, repeat.varietyBonus());
        assertEquals(2, repeat.repetitionStreak());
        // Grain, vegetable and fruit combined into one mask count as a prepared meal worth a 2.0
        // bonus. Added to the protein already eaten, they make four groups, so this result is
        // balanced while the protein-only repeat is not.
        var meal = DietRules.consume(repeat.updated(), NutritionCatalog.GRAIN | NutritionCatalog.VEGETABLE | NutritionCatalog.FRUIT);
        assertEquals(2.0F, meal.preparedMealBonus());
        assertTrue(meal.balanced());
        assertFalse(repeat.balanced());
    }
}
