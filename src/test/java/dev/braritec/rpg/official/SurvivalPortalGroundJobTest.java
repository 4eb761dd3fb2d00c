/*
 * Checks the survival portal's first arrival on a generated world, as an operator runs the private lobby
 * pilot (whitelist on, the lobby's properties, players let in without a confirmed character, the game's
 * normal world preset): a player who skips the welcome and walks into the lobby's survival portal is queued
 * by SurvivalArrival, which finds safe ground in a random overworld column and puts the player there.
 */
package dev.braritec.rpg.official;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class SurvivalPortalGroundJobTest {
    @Test
    void theSurvivalPortalFindsGroundOnAGeneratedWorld() {
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        String out = HostProcess.run("standin.host.ServerHost",
                List.of("-Dbraritec.official.lobby.enabled=true", "-Dbraritec.official.lobby.privatePilot=true"), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}",
                        "server.properties", "white-list=true\nlevel-type=minecraft:normal\n", "whitelist.json", "[{\"uuid\":\"" + id + "\",\"name\":\"Jugador\"}]"),
                "tick 5", "/lobby", "tick 65", "move 0 65 32", "tick 120");
        int portal = out.indexOf("> move 0 65 32");
        int search = out.indexOf("chat: Buscando un lugar seguro", portal);
        assertTrue(portal >= 0 && search > portal && out.indexOf("chat: Tu aventura comienza aquí.", search) > search
                && !out.contains("No encontré suelo seguro"), out);
    }
}
