/*
 * Checks the piglin relations journal (PiglinRelations.journal): controls, trade limits and the
 * danger note.
 */
package dev.braritec.rpg.industry.piglin;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class PiglinRelationsTest {
    /* The limits line shows the daily trade allowance with nothing used. */
    @Test
    void journal() {
        String text = Printed.text(PiglinRelations.journal(TestServer.host().player()));
        assertTrue(text.startsWith("piglins.braritec_rpg.title\npiglins.braritec_rpg.controls\npiglins.braritec_rpg.limits[3, 0, 0]"), text);
        assertTrue(text.endsWith("piglins.braritec_rpg.danger"), text);
    }
}
