/*
 * Checks the siege ram help document (RamHelp.document): stroke cost, timing and ram head stock
 * from the ram settings.
 */
package dev.braritec.rpg.industry.siege.ram;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class RamHelpTest {
    /* Cost, time and stock lines carry the configured values. */
    @Test
    void guide() {
        String text = Printed.text(RamHelp.document(TestServer.host().player()));
        assertTrue(text.contains("ram.braritec_rpg.guide_cost[1.0, 96, 0]\nram.braritec_rpg.guide_time[3.0, 8.0, 18.0]"), text);
        assertTrue(text.contains("ram.braritec_rpg.guide_stock[12]"), text);
    }
}
