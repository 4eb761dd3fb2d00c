/*
 * Checks the milling and press help documents (MillingHelp.document, PressHelp.document): batch,
 * materials, work steps and colony figures taken from the mill and press settings.
 */
package dev.braritec.rpg.industry.mill;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class MillHelpTest {
    /* The milling guide names the flour batch, its wheat input and the hand work steps. */
    @Test
    void millingDocument() {
        String text = Printed.text(MillingHelp.document(TestServer.host().player()));
        assertTrue(text.contains("mill.braritec_rpg.help_batch[item.braritec_rpg.flour, 3]\nmill.braritec_rpg.help_material[block.minecraft.wheat, 0, 3]"), text);
        assertTrue(text.contains("mill.braritec_rpg.help_work[3, 2, 2]"), text);
    }

    /* The press guide lists seed and kelp inputs, fuel and the colony delivery figures. */
    @Test
    void pressDocument() {
        String text = Printed.text(PressHelp.document(TestServer.host().player()));
        assertTrue(text.contains("press.braritec_rpg.batch[8, 1]\npress.braritec_rpg.material[item.minecraft.wheat_seeds, 0, 8]\npress.braritec_rpg.material[item.minecraft.dried_kelp, 0, 1]"), text);
        assertTrue(text.contains("press.braritec_rpg.fuel[40]"), text);
        assertTrue(text.contains("press.braritec_rpg.colony[16, 4]"), text);
    }
}
