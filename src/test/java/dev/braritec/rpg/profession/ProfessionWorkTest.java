/*
 * Checks the /profesiones player commands: the catalogue menu opens, the stage-effect preference
 * is confirmed both ways, and cancelling reports the interrupted channel.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ProfessionWorkTest {

    @Test
    void profesionesOpensTheCatalogueMenu() {
        assertTrue(TestServer.run("/profesiones").contains("menu: profession.braritec_rpg.catalogue"));
    }

    @Test
    void effectPreferenceAndCancelAreConfirmed() {
        assertTrue(TestServer.run("/profesiones efectos reducir").contains("actionbar: profession.braritec_rpg.effects_reduced"));
        assertTrue(TestServer.run("/profesiones efectos normales").contains("actionbar: profession.braritec_rpg.effects_normal"));
        assertTrue(TestServer.run("/profesiones cancelar").contains("actionbar: profession.braritec_rpg.work_interrupted"));
    }
}
