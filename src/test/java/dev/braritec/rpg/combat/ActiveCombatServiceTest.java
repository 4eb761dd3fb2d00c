/*
 * Checks /estilo: the weapon style report with its style, decision and effective combat stats.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ActiveCombatServiceTest {

    @Test
    void estiloReportsStyleAndCombatStats() {
        TestServer.host().player().getInventory().clearContent();
        String out = TestServer.run("/estilo");
        assertTrue(out.contains("chat: combat.braritec_rpg.style."));
        assertTrue(out.contains("mastery.braritec_rpg.combat.attack["));
        assertTrue(out.contains("mastery.braritec_rpg.combat.defence["));
    }
}
