/*
 * Checks spell formulas (SpellFormula): forge ingredients map to form/affinity/effect, the
 * validity rules, grade-based costs, and engraving on a wand then reading it back.
 */
package dev.braritec.rpg.industry.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SpellFormulaTest {
    /* Quartz, blaze powder and flint make a dart of ember impact; an unknown ingredient gives nothing. */
    @Test
    void ingredientsMapToFormula() {
        SpellFormula dart = SpellFormula.ingredients(new ItemStack(Items.QUARTZ), new ItemStack(Items.BLAZE_POWDER), new ItemStack(Items.FLINT));
        assertEquals(new SpellFormula(SpellFormula.Form.DART, SpellFormula.Affinity.EMBER, SpellFormula.Effect.IMPACT), dart);
        assertNull(SpellFormula.ingredients(new ItemStack(Items.QUARTZ), new ItemStack(Items.DIRT), new ItemStack(Items.FLINT)));
        assertNull(SpellFormula.ingredients(new ItemStack(Items.QUARTZ), new ItemStack(Items.POTION), new ItemStack(Items.FLINT)));
    }

    /* Effects accept only some affinities and forms; modes are limited by form; costs follow the grade. */
    @Test
    void validityAndCosts() {
        assertFalse(new SpellFormula(SpellFormula.Form.DART, SpellFormula.Affinity.EMBER, SpellFormula.Effect.RESTORE).valid());
        assertFalse(new SpellFormula(SpellFormula.Form.CONTACT, SpellFormula.Affinity.ECHO, SpellFormula.Effect.TRANSLATE).valid());
        assertFalse(new SpellFormula(SpellFormula.Form.DART, SpellFormula.Affinity.EMBER, SpellFormula.Effect.IMPACT, SpellFormula.Mode.DIFFUSE).valid());
        SpellFormula burst = new SpellFormula(SpellFormula.Form.BURST, SpellFormula.Affinity.TIDE, SpellFormula.Effect.RESTORE, SpellFormula.Mode.DIFFUSE);
        assertTrue(burst.valid());
        assertEquals(3, burst.grade());
        assertEquals(8, burst.lapis());
        assertEquals(5, burst.stones());
        assertEquals(6, burst.minimumTier());
        assertEquals(1, new SpellFormula(SpellFormula.Form.DART, SpellFormula.Affinity.EMBER, SpellFormula.Effect.IMPACT).grade());
        assertTrue(SpellFormula.all().stream().allMatch(SpellFormula::valid));
    }

    /* A valid formula engraved on a wand reads back; engraving a non-weapon is refused. */
    @Test
    void engraveAndRead() {
        TestServer.host();
        SpellFormula formula = new SpellFormula(SpellFormula.Form.PULSE, SpellFormula.Affinity.FROST, SpellFormula.Effect.BIND);
        ItemStack wand = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("wood_wand")));
        assertEquals(formula, SpellFormula.read(formula.engrave(wand)));
        assertNull(SpellFormula.read(wand));
        assertThrows(IllegalArgumentException.class, () -> formula.engrave(new ItemStack(Items.STICK)));
    }
}
