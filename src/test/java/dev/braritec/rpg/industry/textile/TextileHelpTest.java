/*
 * Checks the textile help document (TextileHelp.document): next step, yarn stock and work figures
 * from the textile settings.
 */
package dev.braritec.rpg.industry.textile;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class TextileHelpTest {
    /* Without yarn the next step is woven fabric, needing four spindle yarn. */
    @Test
    void document() {
        String text = Printed.text(TextileHelp.document(TestServer.host().player()));
        assertTrue(text.contains("textile.braritec_rpg.help_next[item.braritec_rpg.woven_fabric]\ntextile.braritec_rpg.help_stock[item.braritec_rpg.spindle_yarn, 0, 4]"), text);
        assertTrue(text.contains("textile.braritec_rpg.help_work[3, 2, 2]"), text);
    }
}
