/*
 * Checks the spirit halls and astral projection help documents (SpiritRuntime.document,
 * AstralRuntime.document) with their configured entry cost and projection limits.
 */
package dev.braritec.rpg.industry.spirit;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class SpiritHelpTest {
    /* Spirit halls show the entry cost; astral projection shows its node and cooldown preview. */
    @Test
    void documents() {
        var p = TestServer.host().player();
        assertEquals("help.braritec_rpg.spirit_halls.details\n\nforest.spirit.entry_cost[1, 1]", Printed.text(SpiritRuntime.document(p)));
        assertEquals("forest.astral.guide\n\nforest.astral.preview[1, 8, 10]", Printed.text(AstralRuntime.document(p)));
    }
}
