/*
 * Checks /establos (StableService.register/open) and the stable route summary (StableService.route).
 */
package dev.braritec.rpg.industry.stables;

import standin.host.Printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

class StableServiceTest {
    /* The command opens the stable menu; in creative it answers with the denial. */
    @Test
    void commandOpensMenu() {
        IndustryAdmission.at(2020, 2100, () -> {
            assertTrue(TestServer.run("/establos").contains("menu: stables.braritec_rpg.menu"));
            TestServer.host().player().closeContainer();
            TestServer.host().player().getAbilities().instabuild = true;
            try {
                assertTrue(TestServer.run("/establos").contains("chat: stables.braritec_rpg.denied"));
            } finally {
                TestServer.host().player().getAbilities().instabuild = false;
            }
        });
    }

    /* Without a caravan the route is empty and stopped. */
    @Test
    void emptyRoute() {
        assertEquals("stables.braritec_rpg.route[0, 0, stables.braritec_rpg.stopped]\npaths.braritec_rpg.transport.caravan_known[0, 0]\nstables.braritec_rpg.route_help",
            Printed.text(StableService.route(TestServer.host().player())));
    }
}
