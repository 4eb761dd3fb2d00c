/*
 * Checks the origin help document (OriginService.document) for a player who has not chosen an
 * origin.
 */
package dev.braritec.rpg.industry.origin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class OriginServiceTest {
    /* Help and fairness sections, then the unselected note. */
    @Test
    void documentWithoutOrigin() {
        assertEquals("origin.braritec_rpg.help\n\norigin.braritec_rpg.fairness\n\norigin.braritec_rpg.unselected",
            OriginService.document(TestServer.host().player()).getString());
    }
}
