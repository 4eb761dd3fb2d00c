/*
 * Checks the End's generation from the server host on a world of the game's normal preset (one run, shared by the
 * tests): the End City that starts naturally in the outer End gets its challenge generator (EndCityPlacement, fed
 * by CHUNK_LOAD with the city's start); the Ecos carapace city generated there is found by the exploration pass and
 * its cistern is restored with copper; and the outer End's terrain is reshaped on buildTerrain (EndTerrainMixin)
 * above the plain islands' top (56).
 */
package dev.braritec.rpg.endgame;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EndGenerationJobTest {
    // The account settings the first start writes, with the character requirement off, as an operator sets it.
    private static final String ACCOUNTS = "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,"
            + "\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,"
            + "\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}";
    private static String output;

    /* One host run through the End portal to the city (waiting out the decoration queue), the Ecos site and a reshaped column. */
    private static synchronized String output() {
        if (output == null) output = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("config/forest-accounts.json", ACCOUNTS, "server.properties", "level-type=minecraft:normal\n"),
                "place minecraft:end_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1",
                "move -1720 80 -1600", "tick 300", "break -1720 57 -1720",
                "move -233 57 -3368", "tick 100", "hold minecraft:copper_ingot 4", "use -232 57 -3368",
                "move -343 58 -3316", "break -344 57 -3316");
        return output;
    }

    /* What the host printed for one input line. */
    private static String after(String line) {
        String all = output();
        int start = all.indexOf("> " + line + "\n");
        assertTrue(start >= 0, all);
        int end = all.indexOf("\n> ", start + 1);
        return all.substring(start, end < 0 ? all.length() : end);
    }

    @Test
    void anEndCityHoldsAChallengeGenerator() {
        assertTrue(after("break -1720 57 -1720").contains("braritec_rpg:challenge_generator at -1720, 57, -1720"), output());
    }

    @Test
    void anEcosSiteIsFoundAndItsCisternRestored() {
        assertTrue(after("tick 100").contains("Ecos del End · Restaura la cisterna"), output());
        assertTrue(after("use -232 57 -3368").contains("Cisterna restaurada; instala sus condensadores"), output());
    }

    @Test
    void theOuterEndIsReshapedAboveThePlainIslands() {
        assertTrue(after("break -344 57 -3316").contains("minecraft:end_stone at -344, 57, -3316"), output());
    }
}
