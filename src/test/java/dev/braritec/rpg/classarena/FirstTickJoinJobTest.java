/*
 * Checks that a join comes after the server's first tick, as on a started server: the player's first tick is
 * the server's second, so WaveDefense's first-tick recovery (WavePreparation.recover) has run before the join,
 * and a wave entry the player then pays in the operator's private lobby pilot (a Bedrock player the operator
 * allows, through the preparation forms) stays queued instead of being refunded.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FirstTickJoinJobTest {
    @Test
    void anEntryPaidAfterTheJoinIsNotRefunded() {
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        String out = HostProcess.run("standin.host.ServerHost",
                List.of("-Dbraritec.official.lobby.enabled=true", "-Dbraritec.official.lobby.privatePilot=true",
                        HostProcess.BEDROCK_ALLOWED.get(0), HostProcess.BEDROCK_ALLOWED.get(1)),
                List.of("Jugador", "--bedrock"),
                HostProcess.withBedrockPack(Map.of("server.properties", "white-list=true\n", "whitelist.json", "[{\"uuid\":\"" + id + "\",\"name\":\"Jugador\"}]",
                        "config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}")),
                "/lobby", "hold minecraft:blaze_powder 8", "/oleadas", "tick 1", "form 8", "tick 1", "form 9", "tick 1", "form 4", "tick 1", "form 0", "tick 20");
        assertTrue(out.startsWith("server: tick 2\n", out.indexOf("server: tick ")), out);
        assertTrue(out.contains("Oleadas Nivel 1 seleccionada"), out);
        assertFalse(out.contains("waves.braritec_rpg.refunded"), out);
    }
}
