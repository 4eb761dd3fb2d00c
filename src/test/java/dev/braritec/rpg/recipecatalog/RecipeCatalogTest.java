/*
 * Checks the recipe catalogue lookup request: from the open inventory a page of recipes using an
 * item comes back (clamped to the last page), and a request naming another menu gets no answer.
 */
package dev.braritec.rpg.recipecatalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class RecipeCatalogTest {
    /**
     * Ticks first, counts the payloads already sent to the player, then calls the registered
     * request receiver directly for iron ingot with the flag true; the answer is the last payload
     * only if the count grew and it is a Response, otherwise null.
     */
    private static CatalogProtocol.Response ask(int menu, int serial, int page) {
        var player = TestServer.host().player();
        TestServer.run("tick 2");
        int before = ServerPlayNetworking.sent(player).size();
        ServerPlayNetworking.getReceiver(CatalogProtocol.Request.TYPE).receive(
                new CatalogProtocol.Request(menu, serial, BuiltInRegistries.ITEM.getId(Items.IRON_INGOT), true, page),
                new ServerPlayNetworking.Context(player.level().getServer(), player, payload -> { }));
        var sent = ServerPlayNetworking.sent(player);
        return sent.size() > before && sent.getLast() instanceof CatalogProtocol.Response response ? response : null;
    }

    @Test
    void usesOfAnItemComeBackAsAClampedPage() {
        var player = TestServer.host().player();
        // The id of the menu the player has open, which a request must name to be answered.
        int menu = player.containerMenu.containerId;
        // Page 100_000 is far past the end, so the reply clamps to the last page, total - 1, and
        // echoes serial 41.
        CatalogProtocol.Response response = ask(menu, 41, 100_000);
        assertEquals(41, response.serial());
        assertTrue(response.total() > 0);
        assertEquals(response.total() - 1, response.page());
        assertTrue(response.entry().isPresent());
        // An id 7 off the open menu gets no payload at all.
        assertNull(ask(menu + 7, 42, 0));
        TestServer.run("tick 1");
    }
}
