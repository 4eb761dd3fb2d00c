/*
 * Checks the trial room journal (TrialService.journal): the completion count and one entry per
 * room kind, pending for a player who has finished none.
 */
package dev.braritec.rpg.industry.trial;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class TrialServiceTest {
    /* Relay, circuit and traverse rooms are listed in kind order. */
    @Test
    void journal() {
        String text = Printed.text(TrialService.journal(TestServer.host().player()));
        assertTrue(text.contains("trialroom.braritec_rpg.entry[trialroom.braritec_rpg.kind.0, trialroom.braritec_rpg.pending]\n"
            + "trialroom.braritec_rpg.entry[trialroom.braritec_rpg.kind.1, trialroom.braritec_rpg.pending]\n"
            + "trialroom.braritec_rpg.entry[trialroom.braritec_rpg.kind.2, trialroom.braritec_rpg.pending]"), text);
        assertTrue(text.startsWith("trialroom.braritec_rpg.journal["), text);
    }
}
