/*
 * Checks the sea chart menu buttons (NavalMenu.clicked -> NavalService.start): starting a voyage
 * off a vessel asks to pilot one, and the salvage button explains salvage chests.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

class NavalMenuTest {
    /* Start (27) without a boat: pilot; salvage (32): salvage_help. */
    @Test
    void startNeedsVesselAndSalvageHelp() {
        IndustryAdmission.at(2120, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            assertTrue(TestServer.run("/travesias mar").contains("menu: naval.braritec_rpg."));
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            p.containerMenu.clicked(32, 0, ContainerInput.PICKUP, p);
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("naval.braritec_rpg.pilot") && out.contains("naval.braritec_rpg.salvage_help"), out);
        });
    }
}
