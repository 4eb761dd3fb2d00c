/*
 * Checks the spawn area of a new world (MinecraftServer.prepareLevels before anyone joins, and a block read loading
 * its chunk): on the game's normal world preset, the first thing the joined player does, breaking the block under
 * its feet, finds the spawn's grass there, not air.
 */
package dev.braritec.rpg.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class SpawnAreaJobTest {
    @Test
    void theGroundIsUnderThePlayerAtOnceAfterJoining() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("server.properties", "level-type=minecraft:normal\n"), "break ~ ~-1 ~");
        int broken = out.indexOf("> break ~ ~-1 ~");
        assertTrue(broken >= 0 && out.indexOf("server: minecraft:grass_block at 0, 65, 0", broken) > broken, out);
    }
}
