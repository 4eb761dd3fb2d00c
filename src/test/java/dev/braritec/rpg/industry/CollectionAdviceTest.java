/*
 * Checks the "art" help document (CollectionAdvice.art): for a player who knows no theme it gives
 * the heading, the first frame, composition and layout, and the closing note.
 */
package dev.braritec.rpg.industry;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class CollectionAdviceTest {
    /* No themes listed; stored zero-based choices are shown one-based. */
    @Test
    void artSummaryForNewPlayer() {
        assertEquals("purpose.braritec_rpg.collections.art\npurpose.braritec_rpg.collections.art_choices[1, 1, 1]\n"
                + "purpose.braritec_rpg.collections.personal", Printed.text(CollectionAdvice.art(TestServer.host().player())));
    }
}
