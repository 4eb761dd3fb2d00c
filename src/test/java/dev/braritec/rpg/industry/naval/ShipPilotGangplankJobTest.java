/*
 * Checks a pilot riding with a ship (the passenger's ride tick, where the ship's root seats it at the
 * helm) and its gangplank (ShipGangplanks.preview and confirm, which work from the player's place on
 * the ship): a hull launched from its helm sails east with the pilot holding forward; the pilot
 * keeps its seat at the helm as the ship moves, anchors, steps onto the deck, and a gangplank looking
 * east is quoted and then laid for three oak slabs.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

class ShipPilotGangplankJobTest {
    @Test
    void thePilotRidesWithTheShipAndLaysItsGangplank() {
        IndustryAdmission.at(7800, 7800, () -> {
            var player = TestServer.host().player();
            try {
                // A channel of water sources east of the hull, a bank south of it where the player stands.
                TestServer.run("fill minecraft:stone 7796 68 7795 7816 69 7799");
                TestServer.run("fill minecraft:water 7797 69 7796 7815 69 7798");
                TestServer.run("fill minecraft:oak_planks 7798 70 7796 7802 70 7798");
                TestServer.run("place minecraft:cartography_table 7800 71 7797");
                TestServer.run("fill minecraft:oak_planks 7801 71 7797 7802 71 7797");
                TestServer.run("hold minecraft:brush");
                TestServer.run("use 7800 71 7797");
                assertTrue(TestServer.run("click 22").contains("chat: ship.braritec_rpg.launched"));
                Entity root = player.getVehicle();
                TestServer.run("keys forward");
                TestServer.run("tick 40");
                TestServer.run("keys");
                TestServer.run("tick 40");
                assertTrue(root.getX() > 7802.5, "ship at " + root.position());
                assertEquals(root, player.getVehicle());
                assertEquals(root.getX(), player.getX(), 1.0E-6);
                assertEquals(root.getZ(), player.getZ(), 1.0E-6);
                TestServer.run("/barco");
                TestServer.run("click 15");
                TestServer.run("click 23");
                TestServer.run("/barco");
                TestServer.run("look 0 -90");
                assertTrue(TestServer.run("click 25").contains("actionbar: ship.braritec_rpg.gang_cost_quote"));
                TestServer.run("hold minecraft:oak_slab 3");
                TestServer.run("click 26");
                TestServer.run("tick 20");
                assertEquals(3, ShipService.live(root).ship.gangplank().size());
                assertTrue(player.getMainHandItem().isEmpty());
            } finally {
                TestServer.run("keys");
                TestServer.run("look 0 0");
                player.stopRiding();
            }
        });
    }
}
