/*
 * Checks /allay (AllayService.register/open): for an admitted player on open ground the command opens
 * the allay control screen.
 */
package dev.braritec.rpg.industry.allay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class AllayServiceTest {
    /* The command opens the allay menu. */
    @Test
    void allayOpensMenu() {
        IndustryAdmission.at(1845, 1805, () -> assertTrue(TestServer.run("/allay").contains("menu: allay.braritec_rpg.menu")));
    }
}
