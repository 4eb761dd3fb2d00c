/*
 * Checks /atlas (AtlasExpedition) and its notebook (AtlasNotebookMenu.clicked): without an atlas it
 * asks for one; with one it gives the journal a token and opens the notebook, only the right token
 * reopens it or edits the route, points are added once, and notebook clicks add, route and delete.
 */
package dev.braritec.rpg.industry.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import java.util.List;
import org.junit.jupiter.api.Test;

class AtlasExpeditionTest {
    /* No atlas: a hint; held atlas: a token and the notebook; wrong tokens do nothing. */
    @Test
    void atlasOpensNotebookByToken() {
        IndustryAdmission.at(1855, 1805, () -> {
            ServerPlayer player = TestServer.host().player();
            assertTrue(TestServer.run("/atlas").contains("chat: atlas_field.braritec_rpg.hold"));
            ItemStack atlas = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("cartographers_atlas")));
            player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
            assertTrue(TestServer.run("/atlas").contains("menu: atlas_field.braritec_rpg.title"));
            String token = AtlasJournal.read(player.getMainHandItem()).token();
            assertFalse(token.isEmpty());
            player.closeContainer();
            assertFalse(TestServer.run("/atlas main wrong notebook").contains("menu:"));
            assertFalse(TestServer.run("/atlas side " + token + " notebook").contains("menu:"));
            assertTrue(TestServer.run("/atlas main " + token + " notebook").contains("menu: atlas_field.braritec_rpg.title"));
        });
    }

    /* A point is added once (same column refused), and only a known point id joins the route. */
    @Test
    void pointsAndRoute() {
        IndustryAdmission.at(1865, 1805, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack atlas = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("cartographers_atlas")));
            player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
            assertTrue(AtlasExpedition.add(player, player.getMainHandItem(), "minecraft:overworld", 1865, 70, 1805, false, "position", false));
            assertFalse(AtlasExpedition.add(player, player.getMainHandItem(), "minecraft:overworld", 1865, 80, 1805, true, "map", false));
            AtlasJournal journal = AtlasJournal.read(player.getMainHandItem());
            assertEquals(1, journal.points().size());
            String id = journal.points().get(0).id();
            TestServer.run("/atlas main " + journal.token() + " route nowhere");
            TestServer.run("/atlas main " + journal.token() + " route " + id);
            assertEquals(List.of(id), AtlasJournal.read(player.getMainHandItem()).route());
        });
    }

    /* Notebook clicks: "here" adds a point, select and route it, delete needs two clicks on the bin. */
    @Test
    void notebookEditsJournal() {
        IndustryAdmission.at(1875, 1805, () -> {
            ServerPlayer player = TestServer.host().player();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("cartographers_atlas"))));
            TestServer.run("/atlas");
            AbstractContainerMenu menu = assertInstanceOf(AtlasNotebookMenu.class, player.containerMenu);
            menu.clicked(18, 0, ContainerInput.PICKUP, player);
            AtlasJournal journal = AtlasJournal.read(player.getMainHandItem());
            assertEquals(1, journal.points().size());
            assertEquals(1875, journal.points().get(0).x());
            menu.clicked(9, 0, ContainerInput.PICKUP, player);
            menu.clicked(22, 0, ContainerInput.PICKUP, player);
            assertEquals(List.of(journal.points().get(0).id()), AtlasJournal.read(player.getMainHandItem()).route());
            menu.clicked(24, 0, ContainerInput.PICKUP, player);
            assertEquals(1, AtlasJournal.read(player.getMainHandItem()).points().size());
            menu.clicked(24, 0, ContainerInput.PICKUP, player);
            assertEquals(0, AtlasJournal.read(player.getMainHandItem()).points().size());
            assertEquals(List.of(), AtlasJournal.read(player.getMainHandItem()).route());
        });
    }
}
