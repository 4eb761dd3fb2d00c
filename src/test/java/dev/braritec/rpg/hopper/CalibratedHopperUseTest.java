/*
 * Checks the calibrated hopper's filter edit as a player does it in the client host: the hopper
 * used with a hand opens its screen with the five ghost slots, which ask the integrated server for
 * the filter; with an item picked up on the cursor, a left click on a ghost slot sends the edit and
 * the server's answer shows a one-item copy in that slot.
 */
package dev.braritec.rpg.hopper;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class CalibratedHopperUseTest {
    @Test
    void cursorItemBecomesTheFilterOfTheClickedGhostSlot() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"),
                "/cuenta", "click account.braritec_rpg.confirm", "tick 20", "place braritec_rpg:calibrated_hopper ~2 ~ ~",
                "hold minecraft:iron_ingot 12", "tick 1", "use ~2 ~ ~", "slot 32", "tick 1",
                "click hopper_filter.braritec_rpg.slot[3]", "screen");
        int opened = out.indexOf("screen: HopperScreen", out.indexOf("> use"));
        int ghosts = out.indexOf("text: hopper_filter.braritec_rpg.title", opened);
        int answered = out.indexOf("payload: braritec_rpg:calibrated_hopper_response", out.indexOf("> click hopper_filter"));
        int shown = out.indexOf("item: 1 minecraft:iron_ingot", answered);
        assertTrue(opened > 0 && ghosts > opened && answered > ghosts && shown > answered, out);
        assertTrue(!out.contains("error:"), out);
    }
}
