/*
 * Checks the master help documents (MasterHelp.document): the workshop values from the bundled
 * master rules and the preparation values from the preparation rules.
 */
package dev.braritec.rpg.industry.mastery;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class MasterHelpTest {
    /* "masters" shows the workshop values; "master_preparations" the dose values and PvP rules. */
    @Test
    void documents() {
        var p = TestServer.host().player();
        assertEquals("help.braritec_rpg.masters.details\n\nmastery.braritec_rpg.workshop_values[8, 2, 4, 10]", Printed.text(MasterHelp.document(p, "masters")));
        String preparations = Printed.text(MasterHelp.document(p, "master_preparations"));
        assertTrue(preparations.startsWith("help.braritec_rpg.master_preparations.details\n\nmastery.braritec_rpg.preparation_values[4, 50, 10.0]"), preparations);
        assertTrue(preparations.contains("mastery.braritec_rpg.pvp.control_rules[2.0, 3, 1, 6.0]"), preparations);
    }
}
