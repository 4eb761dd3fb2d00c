/*
 * Checks the pale garden journal (PaleService.journal): research counts and the next research hint.
 */
package dev.braritec.rpg.industry.pale;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class PaleServiceTest {
    /* A player without research sees zero counts and is pointed at the next research. */
    @Test
    void journal() {
        assertEquals("pale.braritec_rpg.journal[0, 0, 0]\npale.braritec_rpg.next_research",
            Printed.text(PaleService.journal(TestServer.host().player())));
    }
}
