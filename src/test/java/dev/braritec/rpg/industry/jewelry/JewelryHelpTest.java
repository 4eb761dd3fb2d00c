/*
 * Checks the jewelry help document (JewelryHelp.document): its sections quote the attunement, jewel
 * and cost figures from the default jewelry settings.
 */
package dev.braritec.rpg.industry.jewelry;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class JewelryHelpTest {
    /* Default settings give the figures below, in section order. */
    @Test
    void helpQuotesSettings() {
        assertEquals("jewelry.braritec_rpg.help_intro\n\njewelry.braritec_rpg.help_recipes\n\njewelry.braritec_rpg.help_attune[1, 0, 20, 6]"
            + "\n\njewelry.braritec_rpg.help_horizon[10, 4.2, 60, 2, 4]\n\njewelry.braritec_rpg.help_pilgrim[3.5, 50, 2, 3]"
            + "\n\njewelry.braritec_rpg.help_cost[3, 0, 60, 30]\n\njewelry.braritec_rpg.help_limits[16]\n\njewelry.braritec_rpg.help_recovery",
            Printed.text(JewelryHelp.document(TestServer.host().player())));
    }
}
