/*
 * Checks the sky journal menu buttons (SkyMenu.clicked -> SkyService.export/interpret): export
 * asks for a blank book and then turns one into the journal book; interpreting without an
 * observatory gives the observatory help.
 */
package dev.braritec.rpg.industry.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class SkyMenuTest {
    /* Export without a book, export with one, and interpretation away from an observatory. */
    @Test
    void exportAndInterpret() {
        IndustryAdmission.at(2040, 4070, () -> {
            ServerPlayer p = TestServer.host().player();
            p.getInventory().clearContent();
            assertTrue(TestServer.run("/cielo").contains("menu: sky.braritec_rpg.title"));
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: sky.braritec_rpg.need_book"));
            p.getInventory().setItem(3, new ItemStack(Items.BOOK));
            p.containerMenu.clicked(27, 0, ContainerInput.PICKUP, p);
            TestServer.run("tick 1");
            assertEquals(0, p.getInventory().countItem(Items.BOOK));
            assertEquals(1, p.getInventory().countItem(Items.WRITTEN_BOOK));
            p.containerMenu.clicked(29, 0, ContainerInput.PICKUP, p);
            assertTrue(TestServer.run("tick 1").contains("chat: sky.braritec_rpg.observatory.help"));
        });
    }
}
