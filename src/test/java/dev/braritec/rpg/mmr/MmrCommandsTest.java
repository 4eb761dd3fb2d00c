/*
 * Checks the /topmmr command: each mode stores the player's MMR visibility and confirms it
 * with the mode's translation key.
 */
package dev.braritec.rpg.mmr;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MmrCommandsTest {

    @Test
    void topmmrStoresTheChosenVisibility() {
        var player = TestServer.host().player();
        assertTrue(TestServer.run("/topmmr contraer").contains("chat: command.braritec_rpg.topmmr.contraer"));
        assertEquals(MmrVisibilityMode.COMPACT, MmrStateRepository.state(player.level().getServer()).profile(player.getUUID()).visibilityMode());
        TestServer.run("/topmmr ocultar");
        assertEquals(MmrVisibilityMode.HIDE, MmrStateRepository.state(player.level().getServer()).profile(player.getUUID()).visibilityMode());
    }
}
