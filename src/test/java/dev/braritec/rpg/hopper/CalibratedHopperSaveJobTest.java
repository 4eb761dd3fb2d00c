/*
 * Checks that a calibrated hopper's filter outlives a restart, as the README's client host runs it twice on one
 * world folder: the filter set through the hopper's ghost slot in the first run is saved with the hopper's chunk at
 * stop (the hopper's data through BlockEntityLoaderDataMixin) and read back with it in the second, where the hopper's
 * screen shows it again. The second run sets the hopper's state once so the client is told of the block.
 */
package dev.braritec.rpg.hopper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class CalibratedHopperSaveJobTest {
    @Test
    void theFilterSetInOneRunIsBackInTheNext() throws Exception {
        Path folder = Files.createTempDirectory("forest-hopper-save");
        String first = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of(),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "place braritec_rpg:calibrated_hopper ~2 ~ ~",
                "hold minecraft:iron_ingot 12", "tick 1", "use ~2 ~ ~", "slot 32", "tick 1", "click hopper_filter.braritec_rpg.slot[3] right");
        assertTrue(first.contains("payload: braritec_rpg:calibrated_hopper_response"), first);
        String second = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of(),
                "place braritec_rpg:calibrated_hopper[enabled=false] ~2 ~ ~", "hold minecraft:air", "tick 1", "use ~2 ~ ~", "tick 1", "screen");
        int screen = second.lastIndexOf("screen: HopperScreen");
        int ghosts = second.indexOf("text: hopper_filter.braritec_rpg.title", screen);
        assertTrue(screen > 0 && ghosts > screen && second.indexOf("item: 1 minecraft:iron_ingot", ghosts) > ghosts, second);
    }
}
