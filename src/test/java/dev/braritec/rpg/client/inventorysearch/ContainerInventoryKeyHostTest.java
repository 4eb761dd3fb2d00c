/*
 * Checks the inventory key on a container screen in the client host: it closes a chest's screen,
 * and once the screen's search box has focus (a click on its hint) the box claims the key and the
 * screen stays open.
 */
package dev.braritec.rpg.client.inventorysearch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ContainerInventoryKeyHostTest {
    @Test
    void inventoryKeyClosesAChestUnlessItsSearchHasFocus() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "place minecraft:chest ~2 ~ ~", "use ~2 ~ ~", "key inventory", "use ~2 ~ ~",
                "click inventory_search.braritec_rpg.hint", "key inventory", "screen");
        int first = out.indexOf("> key inventory");
        int closed = out.indexOf("screen: none", first);
        int reopened = out.indexOf("screen: ContainerScreen", closed);
        int second = out.indexOf("> key inventory", reopened);
        int shown = out.indexOf("> screen", second);
        assertTrue(first > 0 && closed > first && closed < out.indexOf("> use", first) && reopened > closed, out);
        assertTrue(second > reopened && !out.substring(second, shown).contains("screen: none")
                && out.indexOf("screen: ContainerScreen", shown) > shown, out);
    }
}
