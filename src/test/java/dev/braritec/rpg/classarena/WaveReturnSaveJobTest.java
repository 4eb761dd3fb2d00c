/*
 * Checks the waves' return as an operator's private lobby pilot runs it (a Bedrock player the operator allows):
 * a level 1 run paid through the preparation form, queued (the menu the queue shows closed, so the run may take the
 * player) and started, left with /oleadas salir, returns the
 * player to the hub, and the return passes its save check (the player's file, saved and read back, names the hub as
 * its Dimension): the player stays connected and the ledger no longer owes the return.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class WaveReturnSaveJobTest {
    @Test
    void leavingAStartedRunReturnsThePlayerWithItsSaveVerified() throws Exception {
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        Path folder = Files.createTempDirectory("forest-wave-return");
        String out = HostProcess.runIn(folder, "standin.host.ServerHost",
                List.of("-Dbraritec.official.lobby.enabled=true", "-Dbraritec.official.lobby.privatePilot=true",
                        HostProcess.BEDROCK_ALLOWED.get(0), HostProcess.BEDROCK_ALLOWED.get(1)),
                List.of("Jugador", "--bedrock"),
                HostProcess.withBedrockPack(Map.of("server.properties", "white-list=true\n", "whitelist.json", "[{\"uuid\":\"" + id + "\",\"name\":\"Jugador\"}]")),
                "/cuenta", "form 8", "tick 5", "form close", "/lobby", "hold minecraft:blaze_powder 8", "/oleadas",
                "form 8", "tick 1", "form 9", "tick 1", "form 4", "tick 1", "form 0", "tick 1", "/oleadas jugar facil", "form close", "tick 260",
                "/oleadas salir", "tick 20");
        int left = out.indexOf("> /oleadas salir");
        assertTrue(left > 0 && out.indexOf("Oleadas terminadas: salida", left) > left, out);
        assertFalse(out.contains("disconnect:"), out);
        String ledger = Files.readString(folder.resolve("world/wave-defense/accounts/" + id + ".json"));
        assertTrue(ledger.contains("\"returnPending\":false"), ledger);
    }
}
