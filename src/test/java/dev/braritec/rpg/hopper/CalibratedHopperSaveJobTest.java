/*
 * Checks that a calibrated hopper's filter outlives a restart, as the README's client host runs it twice on one
 * world folder: the filter set through the ghost slot of a hopper the player placed in the first run is saved with
 * the hopper's chunk at stop (the hopper's data through BlockEntityLoaderDataMixin) and read back with it in the
 * second, whose joining client gets that chunk from the server, so the hopper's screen shows the filter row again;
 * once the player's generator beside it has coal, the powered hopper takes the iron from the chest above and leaves
 * the cobblestone.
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
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "fill minecraft:stone ~-1 ~-1 ~-1 ~5 ~-1 ~1",
                "fill minecraft:air ~-1 ~ ~-1 ~5 ~2 ~1", "hold braritec_rpg:electric_thermal_generator", "tick 1", "use ~2 ~-1 ~",
                "hold braritec_rpg:electric_battery_basic", "tick 1", "use ~3 ~-1 ~", "hold braritec_rpg:calibrated_hopper", "tick 1", "use ~4 ~-1 ~",
                "hold minecraft:iron_ingot 12", "tick 1", "use ~4 ~ ~", "slot 32", "tick 1", "click hopper_filter.braritec_rpg.slot[3]", "close",
                "place minecraft:chest ~4 ~1 ~", "hold minecraft:cobblestone 4", "tick 1", "use ~4 ~1 ~", "slot 54", "slot 0", "close",
                "hold minecraft:iron_ingot 4", "tick 1", "use ~4 ~1 ~", "slot 54", "slot 1", "close");
        assertTrue(first.contains("payload: braritec_rpg:calibrated_hopper_response"), first);
        String second = HostProcess.runIn(folder, "standin.host.ClientHost", List.of(), List.of("Jugador"), Map.of(),
                "tick 1", "use ~4 ~ ~", "close", "hold minecraft:coal 8", "tick 1", "use ~2 ~ ~", "slot 54", "slot 0", "close", "tick 60",
                "use ~4 ~ ~", "close", "use ~4 ~1 ~");
        String filter = second.substring(second.indexOf("screen: HopperScreen"), second.indexOf("> close"));
        assertTrue(filter.contains("text: hopper_filter.braritec_rpg.title") && filter.contains("item: 1 minecraft:iron_ingot"), second);
        String hopper = second.substring(second.lastIndexOf("screen: HopperScreen"), second.lastIndexOf("> close"));
        String chest = second.substring(second.lastIndexOf("screen: ContainerScreen"));
        assertTrue(hopper.contains("item: 4 minecraft:iron_ingot") && chest.contains("item: 4 minecraft:cobblestone"), second);
    }
}
