/*
 * Checks /mascotas (PetService.register/open): the pet control menu opens for a player who may act
 * at their position and is refused to a creative player.
 */
package dev.braritec.rpg.industry.pets;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class PetServiceTest {
    /* The command opens the pet menu; in creative it answers with the denial. */
    @Test
    void commandOpensMenu() {
        IndustryAdmission.at(2010, 2100, () -> {
            assertTrue(TestServer.run("/mascotas").contains("menu: pets.braritec_rpg.menu"));
            TestServer.host().player().closeContainer();
            TestServer.host().player().getAbilities().instabuild = true;
            try {
                assertTrue(TestServer.run("/mascotas").contains("chat: pets.braritec_rpg.denied"));
            } finally {
                TestServer.host().player().getAbilities().instabuild = false;
            }
        });
    }
}
