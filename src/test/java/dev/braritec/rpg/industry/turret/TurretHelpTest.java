/*
 * Checks the rune turret help document (TurretHelp.document): the station materials and the rune
 * figures from the turret settings.
 */
package dev.braritec.rpg.industry.turret;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class TurretHelpTest {
    /* Materials are listed with none carried, then the rune line. */
    @Test
    void document() {
        String text = Printed.text(TurretHelp.document(TestServer.host().player()));
        assertTrue(text.startsWith("turret.braritec_rpg.help_intro\nturret.braritec_rpg.material[item.minecraft.copper_ingot, 0, 4]"), text);
        assertTrue(text.contains("turret.braritec_rpg.material[block.minecraft.dispenser, 0, 1]"), text);
        assertTrue(text.contains("turret.braritec_rpg.help_rune[3, 2, 2, 1]"), text);
    }
}
