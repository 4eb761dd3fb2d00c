/*
 * Checks the ship menu buttons (ShipMenu.clicked -> ShipGangplanks.preview/confirm): with no ship
 * nearby the crew button explains crew roles, a gangplank preview asks for an anchored ship, and a
 * confirm without a quote is refused as changed.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

class ShipMenuTest {
    /* Crew help (24); gangplank preview (25) needs an anchored ship; confirm (26) has no quote. */
    @Test
    void crewHelpAndGangplankRefusal() {
        IndustryAdmission.at(2120, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            assertTrue(TestServer.run("/barco").contains("menu: ship.braritec_rpg."));
            p.containerMenu.clicked(24, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(25, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(26, 0, ContainerInput.PICKUP, p);
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: ship.braritec_rpg.crew_help") && out.contains("actionbar: ship.braritec_rpg.gang_anchor")
                    && out.contains("actionbar: ship.braritec_rpg.gang_changed"), out);
        });
    }
}
