/*
 * Checks that a player who visited the Nether is saved and read back, from the server host run twice on one world
 * folder: in the first run the player goes through a nether portal and stands on netherrack, where the Nether campaign
 * wakes and remembers that safe footing (a BlockPos in its attachment, which the player's save turns into the Forge
 * layout through LoaderEntityData and the int array BlockPos.CODEC writes); the second run reads the player back in the
 * Nether with its campaign awake.
 */
package dev.braritec.rpg.nether;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NetherVisitSaveJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";

    @Test
    void aPlayerBackFromTheNetherIsSavedAndReadBack() throws Exception {
        Path folder = Files.createTempDirectory("forest-nether-save");
        String first = HostProcess.runIn(folder, "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", ACCOUNTS), "place minecraft:nether_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1",
                "place minecraft:netherrack ~ ~-1 ~", "move ~ ~ ~", "tick 40");
        assertTrue(first.contains("chat: nether_campaign.braritec_rpg.awakened"), first);
        assertFalse(first.contains("error:"), first);
        String second = HostProcess.runIn(folder, "standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of(), "/rpgnether");
        assertTrue(second.contains("chat: nether_campaign.braritec_rpg.status[0, 5, 0, 3, nether_campaign.braritec_rpg.stage.expedition]"), second);
    }
}
