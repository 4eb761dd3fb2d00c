/*
 * Checks the bard help document (CombatBardHelp.document): stage, redstone and support song
 * sections with the configured costs and the player's horn stock.
 */
package dev.braritec.rpg.industry.music;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class CombatBardHelpTest {
    /* Redstone cost, support cost and stock lines carry the settings. */
    @Test
    void document() {
        String text = Printed.text(CombatBardHelp.document(TestServer.host().player()));
        assertTrue(text.startsWith("bard.braritec_rpg.guide_stage"), text);
        assertTrue(text.contains("bard.braritec_rpg.redstone_cost[1]"), text);
        assertTrue(text.contains("bard.braritec_rpg.guide_cost[2.0, 6, 1, 1, 6, 3, 30, 20]\nbard.braritec_rpg.guide_stock[0, 1, 0, 1]"), text);
    }
}
