/*
 * Checks the confluence ritual help document (RitualService.document): its sections and the
 * configured costs.
 */
package dev.braritec.rpg.industry.ritual;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class RitualServiceTest {
    /* Sections come in order with the cost line from the ritual settings. */
    @Test
    void document() {
        String text = Printed.text(RitualService.document(TestServer.host().player()));
        assertTrue(text.startsWith("ritual.braritec_rpg.intro\n\nritual.braritec_rpg.knowledge\n\nritual.braritec_rpg.station"), text);
        assertTrue(text.contains("ritual.braritec_rpg.costs[2, 1, 1, 6, 5.0, 6.0, 2, 60]"), text);
    }
}
