/*
 * Checks the controller actions run by a bound button: the help-book action the client start
 * registers opens the help book over the current screen, "forest.actions" opens the action list,
 * and an unknown action does nothing.
 */
package dev.braritec.rpg.client.controller;

import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.client.help.RpgHelpScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ControllerActionsTest {
    @AfterEach
    void close() {
        client().setScreenAndShow(null);
    }

    @Test
    void boundActionsOpenTheirScreensAndUnknownOnesNothing() {
        client().setScreenAndShow(null);
        ControllerClient.activate("key.braritec_rpg.progressive_help");
        assertInstanceOf(RpgHelpScreen.class, client().gui.screen());
        ControllerClient.activate("forest.actions");
        assertInstanceOf(ControllerActionsScreen.class, client().gui.screen());
        client().setScreenAndShow(null);
        ControllerClient.activate("forest.no_such_action");
        assertNull(client().gui.screen());
    }
}
