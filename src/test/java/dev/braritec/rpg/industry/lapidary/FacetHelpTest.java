/*
 * Checks the lapidary help document (FacetHelp.document): install/removal levels, casts and the
 * range/draw trade come from the facet settings, draw ticks shown in seconds.
 */
package dev.braritec.rpg.industry.lapidary;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class FacetHelpTest {
    /* Default settings: 2 and 1 levels, 24 casts, 4 blocks, 0.3 s and 0.2 s, 1 stone. */
    @Test
    void helpQuotesSettings() {
        assertEquals("lapidary.braritec_rpg.help_intro\n\nlapidary.braritec_rpg.help_cut\n\nlapidary.braritec_rpg.help_socket[2, 1, 24]"
            + "\n\nlapidary.braritec_rpg.help_trade[4, 0.3, 0.2, 1]\n\nlapidary.braritec_rpg.help_limits\n\nlapidary.braritec_rpg.help_colony",
            Printed.text(FacetHelp.document(TestServer.host().player())));
    }
}
