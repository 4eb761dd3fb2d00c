/*
 * Checks the progress biomes' terrain on a generated world (ProgressTerrain through EndTerrainMixin at the return of
 * NoiseBasedChunkGenerator.buildTerrain, and its limestone bands after decoration): on the game's normal world preset
 * (its seed fixed), the reed marsh's grass around (-962, -833) is mud, the elder oak woods' at (-360, -99) coarse dirt,
 * and the limestone highlands at (-971, -801) hold calcite; the host's break reads each block, its chunk loading for it.
 */
package dev.braritec.rpg.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ProgressTerrainJobTest {
    @Test
    void aGeneratedProgressBiomeIsReshaped() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"),
                Map.of("server.properties", "level-type=minecraft:normal\n"),
                "break -962 66 -833", "break -360 67 -99", "break -971 64 -801");
        assertTrue(out.contains("server: minecraft:mud at -962, 66, -833") && out.contains("server: minecraft:coarse_dirt at -360, 67, -99")
                && out.contains("server: minecraft:calcite at -971, 64, -801"), out);
    }
}
