/*
 * Checks the Tab list's session summary in the End, from the client host run twice on one world folder: the player
 * walks into an end portal and the held Tab key lists the End as its dimension; joining again in that saved world, it
 * still does; neither run prints an error (the client's level takes the End's height, so its chunks read).
 */
package dev.braritec.rpg.client.playerlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EndPlayerListJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";
    private static final String END = "summary.compact[player_list.braritec_rpg.dimension.end, 1]";

    @Test
    void theTabListNamesTheEndEnteredAndJoinedIn() throws Exception {
        Path folder = Files.createTempDirectory("forest-end-tab");
        String entered = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json", ACCOUNTS),
                "place minecraft:end_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1", "key playerlist", "hud");
        assertTrue(entered.contains(END) && !entered.contains("error:"), entered);
        String joined = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador", "--op"), Map.of(), "tick 1", "key playerlist", "hud");
        assertTrue(joined.contains(END) && !joined.contains("error:"), joined);
    }
}
