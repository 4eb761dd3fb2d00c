/*
 * Checks the mooring ballista help document (BallistaHelp.document): winding work, bolt stock and
 * aiming figures from the ballista settings.
 */
package dev.braritec.rpg.industry.siege;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class BallistaHelpTest {
    /* Work, bolts (none carried) and aim lines carry the configured values. */
    @Test
    void guide() {
        String text = Printed.text(BallistaHelp.document(TestServer.host().player()));
        assertTrue(text.contains("ballista.braritec_rpg.guide_work[3, 1.0, 2, 4.0]"), text);
        assertTrue(text.contains("ballista.braritec_rpg.guide_bolts[0, item.braritec_rpg.mooring_bolt]"), text);
        assertTrue(text.contains("ballista.braritec_rpg.guide_aim[3, 24, 2.0, 10.0]"), text);
    }
}
