/*
 * Checks the spell help documents: spell consultation (SpellChoices.document), chronomancy,
 * hemomancy and necromancy guides with their configured costs.
 */
package dev.braritec.rpg.industry.spell;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class SpellHelpTest {
    /* The consultation opens with the intro and walks the damage, control, support and exploration roles. */
    @Test
    void spellChoices() {
        String text = Printed.text(SpellChoices.document(TestServer.host().player()));
        assertTrue(text.startsWith("purpose.braritec_rpg.spell.intro\n\npurpose.braritec_rpg.spell.role.damage\n"
            + "spell.braritec_rpg.formula[spell.braritec_rpg.form.contact, spell.braritec_rpg.affinity.echo, spell.braritec_rpg.effect.impact]"), text);
        int damage = text.indexOf("role.damage"), control = text.indexOf("role.control"), support = text.indexOf("role.support");
        assertTrue(damage < control && control < support && support < text.indexOf("role.exploration"), text);
        assertTrue(text.contains("purpose.braritec_rpg.spell.ingredients[item.minecraft.copper_ingot, item.minecraft.blaze_powder, item.minecraft.flint]"), text);
    }

    /* Chronomancy, hemomancy and necromancy guides show their configured budgets and costs. */
    @Test
    void schoolGuides() {
        var p = TestServer.host().player();
        assertTrue(Printed.text(ChronomancyHelp.document(p)).contains("chronomancy.braritec_rpg.help_budget[4, 4.0, 4, 2.0, 50, 20.0]"));
        assertTrue(Printed.text(HemomancyHelp.document(p)).contains("hemomancy.braritec_rpg.help_cost[4, 10, 0, 1, 8, 12.0, 30.0]"));
        assertTrue(Printed.text(NecromancyHelp.document(p)).contains("necromancy.braritec_rpg.help_cost[0, 6, 0, 1, 20.0, 40.0]"));
    }
}
