/*
 * Checks, in the client host as a user plays it, that the atlas screen lays out its page: a map
 * made from an empty map and added to a cartographer's atlas at a cartography table is sent to the
 * client as the atlas is held, so the screen, at first synchronizing, then draws the page's map
 * tile with the sheet's status.
 */
package dev.braritec.rpg.client.navigation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class AtlasScreenHostTest {
    @Test
    void theAtlasScreenLaysOutItsPageOnceTheMapIsSent() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of("config/forest-accounts.json",
                "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\","
                        + "\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "hold minecraft:map", "tick 1", "use", "tick 1", "swap", "hold braritec_rpg:cartographers_atlas",
                "place minecraft:cartography_table ~1 ~ ~", "sneak on", "tick 1", "use ~1 ~ ~", "sneak off", "tick 1", "use", "tick 20", "screen");
        assertTrue(out.contains("actionbar: atlas.braritec_rpg.added"), out);
        String screen = out.substring(out.indexOf("> screen"));
        assertTrue(screen.matches("(?s).*\nmap: map_\\d+ -?\\d+,-?\\d+ \\d+x\\d+\ntext: atlas_screen.braritec_rpg.status\n.*"), out);
        assertTrue(!screen.contains("synchronizing"), out);
    }
}
