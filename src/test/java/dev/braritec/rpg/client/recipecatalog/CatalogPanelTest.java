/*
 * Checks the recipe catalogue beside the recipe book: choosing an item sends one query a few
 * ticks later for the open menu, the server's page reaches the panel only when it answers that
 * query (another serial is dropped), and leaving the menu drops the query. In the client host, the
 * inventory's recipe book button shows the book, its catalogue tab the catalogue, and a click with
 * button 3 on a hotbar slot asks the server for the uses of its item, whose page the catalogue shows.
 */
package dev.braritec.rpg.client.recipecatalog;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;

import dev.braritec.rpg.recipecatalog.CatalogProtocol;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CatalogPanelTest {
    @AfterEach
    void close() {
        client().player.containerMenu = client().player.inventoryMenu;
    }

    @Test
    void chosenItemIsQueriedOnceAndOnlyItsAnswerIsAdopted() {
        CraftingMenu menu = new CraftingMenu(181, client().player.getInventory());
        client().player.containerMenu = menu;
        CatalogPanel panel = new CatalogPanel(client(), menu);
        panel.position(10, 10);
        int before = sent(CatalogProtocol.Request.class).size();
        panel.select(new ItemStack(Items.BREAD), false);
        for (int i = 0; i < 6; i++) panel.tick();
        assertEquals(before + 1, sent(CatalogProtocol.Request.class).size());
        CatalogProtocol.Request request = sent(CatalogProtocol.Request.class).getLast();
        assertEquals(new CatalogProtocol.Request(181, request.serial(), BuiltInRegistries.ITEM.getId(Items.BREAD), false, 0), request);
        receive(new CatalogProtocol.Response(181, request.serial() + 1, request.item(), false, 0, 0, Optional.empty()));
        panel.tick();
        assertNull(panel.response());
        CatalogProtocol.Response answer = new CatalogProtocol.Response(181, request.serial(), request.item(), false, 0, 0, Optional.empty());
        receive(answer);
        panel.tick();
        assertEquals(answer, panel.response());
        client().player.containerMenu = client().player.inventoryMenu;
        panel.tick();
        assertNull(panel.response());
    }

    @Test
    void aButtonThreeClickOnASlotAsksForItsUsesAndShowsTheAnswer() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "hold minecraft:oak_planks 4", "tick 1",
                "key inventory", "click gui.recipebook.toggle", "click recipe_catalog.braritec_rpg.catalogue",
                "slot 36 3", "tick 5", "screen");
        int asked = out.indexOf("> slot 36 3");
        int answered = out.indexOf("payload: braritec_rpg:recipe_catalog_page", asked);
        int shown = out.indexOf("text: [recipe_catalog.braritec_rpg.uses]", out.indexOf("screen: InventoryScreen", answered));
        assertTrue(asked > 0 && answered > asked && shown > answered && out.indexOf("text: 1 / ", shown) > shown, out);
        assertTrue(!out.contains("error:"), out);
    }
}
