/*
 * Checks the lockpicking help document (AdventureLocks.document), which quotes the work time and
 * pick wear from the per-world lock settings.
 */
package dev.braritec.rpg.industry.locks;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class AdventureLocksTest {
    /* With the default settings the document gives 4 seconds of work and 4 wear. */
    @Test
    void helpQuotesSettings() {
        assertEquals("lockpicking.braritec_rpg.help_intro\n\nlockpicking.braritec_rpg.help_cost[4.0, 4]\n\nlockpicking.braritec_rpg.help_rules",
            Printed.text(AdventureLocks.document(TestServer.host().player())));
    }
}
