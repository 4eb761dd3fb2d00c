/*
 * Checks the tempering help document (TemperingService.document) with its configured material
 * costs and temper values.
 */
package dev.braritec.rpg.industry.tempering;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class TemperingServiceTest {
    /* The help document shows the configured material and temper values. */
    @Test
    void helpDocument() {
        String text = Printed.text(TemperingService.document(TestServer.host().player()));
        assertTrue(text.contains("tempering.braritec_rpg.materials[2, 1]"), text);
        assertTrue(text.contains("tempering.braritec_rpg.agile_values[15, 1.5]"), text);
        assertTrue(text.contains("tempering.braritec_rpg.firm_values[0.8, 15]"), text);
    }
}
