/*
 * Checks /barco (ShipService.register/open/crew): the ship menu opens, and crew roles are refused
 * without an owned ship nearby.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class ShipServiceTest {
    /* /barco opens the ship menu; inviting with no ship of one's own is denied. */
    @Test
    void commandOpensMenuAndRefusesCrew() {
        IndustryAdmission.at(2040, 2100, () -> {
            assertTrue(TestServer.run("/barco").contains("menu: ship.braritec_rpg.title"));
            TestServer.host().player().closeContainer();
            assertTrue(TestServer.run("/barco invitar Tester").contains("chat: ship.braritec_rpg.denied"));
        });
    }
}
