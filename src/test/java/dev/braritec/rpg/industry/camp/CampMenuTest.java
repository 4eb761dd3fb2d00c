/*
 * Checks the camp readiness screen buttons (CampMenu.clicked): resting with no bed chosen asks for
 * a bed, the voyage button switches to the voyage screen, and done closes the screen.
 */
package dev.braritec.rpg.industry.camp;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

class CampMenuTest {
    @Test
    /* Rest without a bed: "bed.missing"; voyage: the voyage screen; done: closed. */
    void campButtons() {
        IndustryAdmission.at(1805, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            TestServer.run("/travesias campamento");
            player.containerMenu.clicked(22, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("chat: camp.braritec_rpg.bed.missing"));
            player.containerMenu.clicked(26, 0, ContainerInput.PICKUP, player);
            assertSame(player.inventoryMenu, player.containerMenu);
            TestServer.run("/travesias campamento");
            player.containerMenu.clicked(18, 0, ContainerInput.PICKUP, player);
            assertTrue(TestServer.run("tick 1").contains("menu: voyage.braritec_rpg.title"));
        });
    }
}
