/*
 * Checks a generated combat living site's challenge (GeneralChallengeRuntime: onChunkGenerate through CHUNK_LOAD, the
 * placement drain and the generator walk): on the game's normal world preset (its seed fixed), the Nether's watch post
 * encounter that generates around (80, 48) has its generator core where its template's challenge marker put it,
 * registered, so a player who comes through a portal and walks into the post starts its first wave.
 */
package dev.braritec.rpg.challenge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CombatLivingSiteWaveJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";

    @Test
    void aGeneratedCombatLivingSiteRunsAWave() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", ACCOUNTS, "server.properties", "level-type=minecraft:normal\n"),
                "place minecraft:nether_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1", "move 82 41 52", "tick 100", "break 82 41 48");
        int walked = out.indexOf("> tick 100");
        assertTrue(walked >= 0 && out.indexOf("actionbar: challenge.braritec_rpg.room[1, ", walked) > walked, out);
        assertTrue(out.contains("server: braritec_rpg:challenge_generator at 82, 41, 48 broken"), out);
    }
}
