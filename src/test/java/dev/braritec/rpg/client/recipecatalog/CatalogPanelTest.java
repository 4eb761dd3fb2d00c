/*
 * Checks the recipe catalogue beside the recipe book: choosing an item sends one query a few
 * ticks later for the open menu, the server's page reaches the panel only when it answers that
 * query (another serial is dropped), and leaving the menu drops the query.
 */
package dev.braritec.rpg.client.recipecatalog;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static dev.braritec.rpg.client.BraritecRpgClientTest.receive;
import static dev.braritec.rpg.client.BraritecRpgClientTest.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.recipecatalog.CatalogProtocol;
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
}
