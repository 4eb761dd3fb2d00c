/*
 * Checks the voyage menu buttons (VoyageMenu.clicked): starting a journey while not riding a mount
 * of the selected kind is refused, and the station help follows the selected kind.
 */
package dev.braritec.rpg.industry.voyage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

class VoyageMenuTest {
    /* Start (27) asks to ride a camel; after choosing kind 1, start and station help (32) name kind 1. */
    @Test
    void startNeedsMountAndKindSelects() {
        IndustryAdmission.at(2060, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            assertTrue(TestServer.run("/travesias").contains("menu: voyage.braritec_rpg.title"));
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: voyage.braritec_rpg.ride.0"));
            p.containerMenu.clicked(1, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(32, 0, ContainerInput.PICKUP, p);
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: voyage.braritec_rpg.ride.1") && out.contains("chat: voyage.braritec_rpg.station_build.1"), out);
        });
    }
}
