/*
 * Checks the refusals of village project and hunt commands away from any project: contributing
 * and repairing need a running project, cancelling needs its owner, and withdrawing from a unique
 * hunt needs an active hunt.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class VillageProjectRefusalTest {

    @Test
    void projectAndHuntCommandsNeedSomethingToActOn() {
        assertTrue(TestServer.run("/aldea aportar granero").contains("chat: village_project.braritec_rpg.no_project"));
        assertTrue(TestServer.run("/aldea reparar vigia").contains("chat: village_project.braritec_rpg.no_project"));
        assertTrue(TestServer.run("/aldea cancelar granero").contains("chat: village_project.braritec_rpg.owner"));
        assertTrue(TestServer.run("/poblado misiones retirar_caza").contains("chat: hunt.braritec_rpg.no_hunt"));
    }
}
