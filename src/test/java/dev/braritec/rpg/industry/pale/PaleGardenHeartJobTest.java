/*
 * Checks the pale garden study on a generated world (PaleService.observeHeart through the use of a spyglass on
 * a block): on the game's normal world preset (its seed fixed, so the same trees stand in the same places), the
 * pale garden around (-600, -600) grows pale oak trunks with a natural creaking heart, and a spyglass used on
 * one by day records the dormant heart's clue.
 */
package dev.braritec.rpg.industry.pale;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class PaleGardenHeartJobTest {
    @Test
    void aSpyglassOnAGeneratedCreakingHeartRecordsItsClue() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}",
                        "server.properties", "level-type=minecraft:normal\n"),
                "move -598 66 -604", "tick 1", "hold minecraft:spyglass", "use -600 69 -604");
        int use = out.indexOf("> use -600 69 -604");
        assertTrue(use >= 0 && out.indexOf("chat: pale.braritec_rpg.found", use) > use, out);
    }
}
