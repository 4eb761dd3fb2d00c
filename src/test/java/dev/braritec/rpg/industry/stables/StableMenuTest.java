/*
 * Checks the stable menu buttons (StableMenu.clicked): the controls button explains the controls,
 * and forgetting with no animal selected does nothing.
 */
package dev.braritec.rpg.industry.stables;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

class StableMenuTest {
    /* Button 49 sends the controls text; button 48 without a selection sends nothing. */
    @Test
    void controlsHelp() {
        IndustryAdmission.at(2060, 4050, () -> {
            ServerPlayer p = TestServer.host().player();
            assertTrue(TestServer.run("/establos").contains("menu: stables.braritec_rpg.menu"));
            p.containerMenu.clicked(49, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: stables.braritec_rpg.controls"));
            p.containerMenu.clicked(48, 0, ContainerInput.PICKUP, p);
            assertFalse(TestServer.run("tick 1").contains("chat:"));
        });
    }
}
