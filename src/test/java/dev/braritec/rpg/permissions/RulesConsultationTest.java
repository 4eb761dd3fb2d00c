/*
 * Checks the /normas rule pages: permissions here, trade rules with the propose link, the survival
 * mode page, the academy list, single rules by id, and the beacon page away from any base.
 */
package dev.braritec.rpg.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class RulesConsultationTest {
    @Test
    void normasPagesShowTheirRuleTexts() {
        assertTrue(TestServer.run("/normas permisos").contains("rules.braritec_rpg.permisos.detail"));
        String trade = TestServer.run("/normas comercio");
        assertTrue(trade.contains("rules.braritec_rpg.intercambio.condition") && trade.contains("rules.braritec_rpg.confirmacion.detail"));
        assertTrue(trade.contains("[rules.braritec_rpg.consult.propose]"));
        assertTrue(TestServer.run("/normas modalidad").contains("rules.braritec_rpg.consult.destination.survival"));
        assertTrue(TestServer.run("/normas academia").contains("rules.braritec_rpg.consult.practice.hardcore"));
    }

    @Test
    void reglaShowsAKnownRuleAndNothingForAnUnknownOne() {
        assertTrue(TestServer.run("/normas regla combate").contains("rules.braritec_rpg.combate.consequence"));
        assertFalse(TestServer.run("/normas regla desconocida").contains("chat: "));
    }

    @Test
    void faroAwayFromABaseSaysNoBeaconIsNear() {
        assertTrue(TestServer.run("/normas faro").contains("rules.braritec_rpg.consult.near_beacon"));
    }
}
