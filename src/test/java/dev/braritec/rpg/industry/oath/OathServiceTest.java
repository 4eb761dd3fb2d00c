/*
 * Checks the covenant help document (OathService.document): the player's vow criteria progress
 * and the configured costs.
 */
package dev.braritec.rpg.industry.oath;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class OathServiceTest {
    /* The vow criteria show the player's progress (no bread, seeds or maps; the blocks it walked) against their targets; the cost line carries the settings. */
    @Test
    void document() {
        String text = Printed.text(OathService.document(TestServer.host().player()));
        int walked = OathService.walked(TestServer.host().player()) / 100;
        assertTrue(text.contains("oath.braritec_rpg.criteria_home[0, 3, 0, 8]\noath.braritec_rpg.criteria_path[0, 1, " + walked + ", 1000]"), text);
        assertTrue(text.contains("oath.braritec_rpg.costs[2, 1, 6, 2.0, 10.0, 60]"), text);
    }
}
