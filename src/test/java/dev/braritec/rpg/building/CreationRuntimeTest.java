/*
 * Checks /creaciones: a player outside an authorized context (here a spectator) gets the context
 * notice instead of the creation screen.
 */
package dev.braritec.rpg.building;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CreationRuntimeTest {

    @Test
    void creationsBrowserIsRefusedOutsideAnAuthorizedContext() {
        var player = TestServer.host().player();
        GameType mode = player.gameMode();
        try {
            player.setGameMode(GameType.SPECTATOR);
            String out = TestServer.run("/creaciones");
            assertTrue(out.contains("actionbar: community.braritec_rpg.status.context"), out);
            assertFalse(out.contains("payload: braritec_rpg:"));
        } finally {
            player.setGameMode(mode);
        }
    }
}
