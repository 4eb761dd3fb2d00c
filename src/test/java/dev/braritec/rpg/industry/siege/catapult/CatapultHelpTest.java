/*
 * Checks the support catapult help document (CatapultHelp.document): work, stock, colony and
 * support figures from the catapult settings.
 */
package dev.braritec.rpg.industry.siege.catapult;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class CatapultHelpTest {
    /* Work, stock, colony range and support lines carry the configured values. */
    @Test
    void guide() {
        String text = Printed.text(CatapultHelp.document(TestServer.host().player()));
        assertTrue(text.contains("catapult.braritec_rpg.guide_work[4, 1.5, 3, 6.0]\ncatapult.braritec_rpg.guide_stock[0, 8]"), text);
        assertTrue(text.contains("catapult.braritec_rpg.guide_colony[8]"), text);
        assertTrue(text.contains("catapult.braritec_rpg.guide_support[6, 28, 3, 5.0]"), text);
    }
}
