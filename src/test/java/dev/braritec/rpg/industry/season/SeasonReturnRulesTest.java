/*
 * Checks what a player brings back from a season (SeasonReturnRules.cargo): only a victory exports
 * copies of the non-empty stacks.
 */
package dev.braritec.rpg.industry.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SeasonReturnRulesTest {
    /* Victory exports copies without empty stacks; pause and death bring nothing back. */
    @Test
    void onlyVictoryExports() {
        ItemStack diamonds = new ItemStack(Items.DIAMOND, 5);
        List<ItemStack> items = List.of(diamonds, ItemStack.EMPTY);
        List<ItemStack> cargo = SeasonReturnRules.cargo(items, SeasonReturnRules.Outcome.VICTORY);
        assertEquals(1, cargo.size());
        assertNotSame(diamonds, cargo.getFirst());
        assertEquals(5, cargo.getFirst().getCount());
        assertTrue(SeasonReturnRules.cargo(items, SeasonReturnRules.Outcome.DEATH).isEmpty());
        assertTrue(SeasonReturnRules.cargo(items, SeasonReturnRules.Outcome.PAUSE).isEmpty());
    }
}
