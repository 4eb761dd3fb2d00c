/*
 * Checks the controller's action list as a player opens it in the client host: the pad's view
 * button (SDL's "back") opens ControllerActionsScreen, whose Forest section lists the mod's key
 * mappings, which the game's options hold, ahead of the Minecraft ones.
 */
package dev.braritec.rpg.client.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import java.util.List;
import org.junit.jupiter.api.Test;

class ControllerActionListHostTest {
    @Test
    void viewButtonListsTheModsMappingsFirst() {
        String out = HostProcess.run("standin.host.ClientHost", List.of(), List.of("Jugador"), "tick 1", "pad back");
        int screen = out.indexOf("screen: ControllerActionsScreen");
        int help = out.indexOf("button: [key.braritec_rpg.progressive_help]", screen);
        int orders = out.indexOf("button: [key.braritec_rpg.orders]", screen);
        int inventory = out.indexOf("button: [key.inventory]", screen);
        assertTrue(screen > 0 && help > screen && orders > screen && inventory > help && inventory > orders, out);
    }
}
