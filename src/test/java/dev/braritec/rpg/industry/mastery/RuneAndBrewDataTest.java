/*
 * Checks the rune enchantments and brewing recipes the mod's data pack ships, as the server loads them: a
 * ballistic rune on a bow (an item picked up with the enchantment in its data) needs a longer draw, so a short
 * draw shoots no arrow where a plain bow's does; the recipe manager holds the utility and master brewing recipes
 * and finds each for its potion and reagent, as the brewing stand asks it.
 */
package dev.braritec.rpg.industry.mastery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.utility.UtilityBrewingRecipe;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingInput;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.Test;

class RuneAndBrewDataTest {
    /** Arrows left after picking up the bow (with the given components) and 8 arrows, drawing it 5 ticks and letting go. */
    private static int arrowsAfterAShortDraw(String components) {
        var player = TestServer.host().player();
        player.getInventory().clearContent();
        player.getInventory().setSelectedSlot(0);
        TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:bow\",count:1" + components + "}}");
        TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:arrow\",count:8}}");
        TestServer.run("tick 2");
        TestServer.run("use");
        TestServer.run("tick 5");
        TestServer.run("release");
        TestServer.run("tick 1");
        return player.getInventory().countItem(Items.ARROW);
    }

    @Test
    void aBallisticRuneFromTheDataPackActsOnTheBow() {
        IndustryAdmission.at(1975, 1865, () -> {
            assertEquals(7, arrowsAfterAShortDraw(""));
            assertEquals(8, arrowsAfterAShortDraw(",components:{enchantments:{\"braritec_rpg:runic_ballistic\":1}}"));
        });
    }

    @Test
    void theBrewingRecipesAreLoadedAndFoundForTheirInputs() {
        var level = TestServer.host().server().overworld();
        var recipes = TestServer.host().server().getRecipeManager();
        var poison = recipes.getRecipeFor(RecipeType.BREWING,
                new BrewingInput(UtilityBrewingRecipe.potion(Potions.AWKWARD), new ItemStack(Items.POISONOUS_POTATO, 3)), level).orElseThrow();
        assertEquals("braritec_rpg:utility_poison", poison.id().identifier().toString());
        var steadfast = recipes.getRecipeFor(RecipeType.BREWING,
                new BrewingInput(UtilityBrewingRecipe.potion(Potions.AWKWARD), new ItemStack(Items.IRON_NUGGET)), level).orElseThrow();
        assertEquals(MasterPreparations.Kind.STEADFAST, assertInstanceOf(MasterBrewingRecipe.class, steadfast.value()).kind);
    }
}
