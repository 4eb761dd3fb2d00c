/*
 * Checks the pet control menu buttons (PetMenu.clicked): with no pet selected the refuge button
 * explains how to build a refuge, and action buttons do nothing.
 */
package dev.braritec.rpg.industry.pets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

class PetMenuTest {
    /* Button 51 gives the refuge guide; other buttons send nothing without a selected pet. */
    @Test
    void refugeGuideWithoutPet() {
        IndustryAdmission.at(2060, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            assertTrue(TestServer.run("/mascotas").contains("menu: pets.braritec_rpg.menu"));
            p.containerMenu.clicked(51, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: Refugio: mesa de encantamientos"));
            for (int slot = 36; slot < 51; slot++) p.containerMenu.clicked(slot, 0, ContainerInput.PICKUP, p);
            assertFalse(TestServer.run("tick 1").contains("chat:"));
        });
    }
}
