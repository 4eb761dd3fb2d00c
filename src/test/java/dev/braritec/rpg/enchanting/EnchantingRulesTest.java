/*
 * Checks the enchanting numbers: knowledge-table level and lapis costs with page wrapping, runic
 * grade requirements and the anvil pairs they allow, and combat values from grades.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class EnchantingRulesTest {
    @Test
    void knowledgeTableCostsAndPagesAreBounded() {
        // Traced values: first argument 3 with second argument 4 and false gives 18, while 10, 50
        // and true reach the ceiling of 30; a first argument of 0 is rejected.
        assertEquals(18, EnchantingKnowledgeRules.requiredLevel(3, 4, false));
        assertEquals(30, EnchantingKnowledgeRules.requiredLevel(10, 50, true));
        assertThrows(IllegalArgumentException.class, () -> EnchantingKnowledgeRules.requiredLevel(0, 1, false));
        // lapisCost accepts 2 at a cost of 3 lapis and rejects 3 with an exception.
        assertEquals(3, EnchantingKnowledgeRules.lapisCost(2));
        assertThrows(IllegalArgumentException.class, () -> EnchantingKnowledgeRules.lapisCost(3));
        // Table power 7 allows level 18 at most, and power 40 hits the same ceiling of 30 as
        // requiredLevel.
        assertEquals(18, EnchantingKnowledgeRules.maxRequiredLevelForPower(7));
        assertEquals(30, EnchantingKnowledgeRules.maxRequiredLevelForPower(40));
        assertEquals(2, EnchantingKnowledgeRules.wrapPage(-1, 7));
        // With zero pages, wrapPage returns 0 instead of dividing by the page count.
        assertEquals(0, EnchantingKnowledgeRules.wrapPage(5, 0));
    }

    @Test
    void runicGradeRequirementsAndAnvilPairs() {
        // The host is obtained first so the game is set up before the grade rules are queried.
        TestServer.host();
        // Grade 0 needs 1, grade 3 needs 18, grade 5 needs 15 shelves, and the requirement keeps
        // rising from grade 6 to grade 8.
        assertEquals(1, RunicGrades.requirement(0));
        assertEquals(18, RunicGrades.requirement(3));
        assertEquals(15, RunicGrades.shelvesFor(5));
        assertTrue(RunicGrades.requirement(8) > RunicGrades.requirement(6));
        // Only an enchanted book on the left with an amethyst shard is a runic pair; stone or an
        // empty left slot is not, and for preparations glowstone pairs with a tipped arrow while
        // redstone does not.
        assertTrue(RunicGrades.operation(new ItemStack(Items.ENCHANTED_BOOK), new ItemStack(Items.AMETHYST_SHARD)));
        assertFalse(RunicGrades.operation(new ItemStack(Items.STONE), new ItemStack(Items.AMETHYST_SHARD)));
        assertFalse(RunicGrades.operation(ItemStack.EMPTY, new ItemStack(Items.ENCHANTED_BOOK)));
        assertTrue(PreparationGrades.operation(new ItemStack(Items.TIPPED_ARROW), new ItemStack(Items.GLOWSTONE_DUST)));
        assertFalse(PreparationGrades.operation(new ItemStack(Items.TIPPED_ARROW), new ItemStack(Items.REDSTONE)));
    }

    @Test
    void combatValuesGrowWithGradeAndPvpFlagIsScoped() {
        TestServer.host();
        // Grade 5 gives exactly 5.0, higher grades give more, and grades 50 and 80 give the same
        // value, so the value has a cap.
        assertEquals(5.0, RunicCombat.effective(5));
        assertTrue(RunicCombat.effective(9) > 5.0);
        assertEquals(RunicCombat.effective(50), RunicCombat.effective(80));
        // Grade 0 fires a single projectile and grade 1 fires three.
        assertEquals(1, RunicCombat.volley(0));
        assertEquals(3, RunicCombat.volley(1));
        // Inside the supplier run by defence(true, ...), pvpDefence reads true, so the result is
        // 1.0; once the call returns, the flag reads false again.
        assertEquals(1.0F, RunicCombat.defence(true, () -> RunicCombat.pvpDefence() ? 1.0F : 0.0F));
        assertFalse(RunicCombat.pvpDefence());
    }
}
