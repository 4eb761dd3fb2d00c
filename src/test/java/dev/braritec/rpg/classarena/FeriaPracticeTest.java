/*
 * Checks the fair's practice as an operator runs the private lobby pilot (whitelist on, the lobby's
 * properties, players let in without a confirmed character): in the lobby, /feria practicar starts a dropper round with the fair's kit (espada, from the
 * bundled class builds), whose countdown shows in the action bar.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class FeriaPracticeTest {
    @Test
    void practiceStartsARound() {
        UUID id = UUID.nameUUIDFromBytes("OfflinePlayer:Jugador".getBytes(StandardCharsets.UTF_8));
        String out = HostProcess.run("standin.host.ServerHost",
                List.of("-Dbraritec.official.lobby.enabled=true", "-Dbraritec.official.lobby.privatePilot=true"), List.of("Jugador"),
                Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}", "server.properties", "white-list=true\n", "whitelist.json", "[{\"uuid\":\"" + id + "\",\"name\":\"Jugador\"}]"),
                "/lobby", "tick 5", "/feria practicar", "tick 200");
        int practice = out.indexOf("> /feria practicar");
        assertTrue(practice >= 0 && out.indexOf("actionbar: Descenso al abismo · Intento 1", practice) > practice, out);
    }
}
