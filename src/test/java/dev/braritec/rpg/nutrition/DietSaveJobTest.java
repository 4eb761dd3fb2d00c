/*
 * Checks that a player's diet outlives a restart, as the README's host runs it twice on one world folder: a
 * meal eaten in the first run (the player saved into the world's playerdata as it leaves at end of input) shows
 * in /dieta of the second run (the player loaded from it at join).
 */
package dev.braritec.rpg.nutrition;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DietSaveJobTest {
    @Test
    void aMealEatenInOneRunShowsInTheDietOfTheNext() throws Exception {
        Path folder = Files.createTempDirectory("forest-diet-save");
        String first = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of(),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "hold minecraft:bread", "tick 1", "use", "tick 40", "/dieta");
        assertTrue(first.contains("chat: command.braritec_rpg.diet.status[1, 4, 1, 0]"), first);
        String second = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of(), "/dieta");
        assertTrue(second.contains("chat: command.braritec_rpg.diet.status[1, 4, 1, 0]"), second);
    }
}
