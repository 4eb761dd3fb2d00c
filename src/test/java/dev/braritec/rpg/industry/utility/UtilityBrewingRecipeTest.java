/*
 * Checks the utility brewing recipes (UtilityBrewingRecipe): three poisonous potatoes turn an
 * awkward potion into poison, nether wart turns a mundane potion awkward, other inputs don't match.
 */
package dev.braritec.rpg.industry.utility;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.BrewingInput;
import org.junit.jupiter.api.Test;

class UtilityBrewingRecipeTest {
    /* Poison needs an exact awkward potion and three potatoes; the result is one poison potion. */
    @Test
    void poisonFromPotatoes() {
        UtilityBrewingRecipe poison = new UtilityBrewingRecipe(false);
        ItemStack awkward = UtilityBrewingRecipe.potion(Potions.AWKWARD);
        assertTrue(poison.matches(new BrewingInput(awkward, new ItemStack(Items.POISONOUS_POTATO, 3))));
        assertFalse(poison.matches(new BrewingInput(awkward, new ItemStack(Items.POISONOUS_POTATO, 2))));
        assertFalse(poison.matches(new BrewingInput(UtilityBrewingRecipe.potion(Potions.MUNDANE), new ItemStack(Items.POISONOUS_POTATO, 3))));
        assertTrue(UtilityBrewingRecipe.exact(poison.assemble(new BrewingInput(awkward, new ItemStack(Items.POISONOUS_POTATO, 3))), Potions.POISON));
    }

    /* Nether wart turns a mundane potion awkward; a splash potion is not exact. */
    @Test
    void awkwardFromMundane() {
        UtilityBrewingRecipe recovery = new UtilityBrewingRecipe(true);
        ItemStack mundane = UtilityBrewingRecipe.potion(Potions.MUNDANE);
        assertTrue(recovery.matches(new BrewingInput(mundane, new ItemStack(Items.NETHER_WART))));
        assertTrue(UtilityBrewingRecipe.exact(recovery.assemble(new BrewingInput(mundane, new ItemStack(Items.NETHER_WART))), Potions.AWKWARD));
        ItemStack splash = mundane.transmuteCopy(Items.SPLASH_POTION);
        assertFalse(recovery.matches(new BrewingInput(splash, new ItemStack(Items.NETHER_WART))));
    }
}
