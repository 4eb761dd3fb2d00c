/*
 * Checks End progression: the dragon's death flags the world, awakening gives the Echo Compass
 * once, sanctuaries admit only awakened players lacking their sigil, and the compass refuses use
 * outside the End.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EndgameServiceTest {

    private static final String SANCTUM = "braritec_rpg:end_chorus_sanctum";

    @Test
    void dragonDeathAwakensTheWorld() {
        var server = TestServer.host().server();
        EndgameService.runtime().onDragonDefeated(server.overworld());
        assertFalse(EndWorldState.get(server).awakened());
        EndgameService.runtime().onDragonDefeated(server.getLevel(Level.END));
        assertTrue(EndWorldState.get(server).awakened());
    }

    @Test
    void awakeningAndSigilsGateSanctuaries() {
        var player = TestServer.host().player();
        player.getInventory().clearContent();
        assertFalse(EndgameService.canParticipate(player, SANCTUM));
        assertFalse(EndgameService.canParticipate(player, EndgameService.CONVERGENCE_STRUCTURE));
        EndgameService.runtime().awaken(player, true);
        EndgameService.runtime().awaken(player, true);
        assertTrue(TestServer.run("tick 1").contains("chat: endgame.braritec_rpg.awakened"));
        assertEquals(1, player.getInventory().countItem(EndgameItems.ECHO_COMPASS));
        assertTrue(EndgameService.canParticipate(player, SANCTUM));
        assertTrue(EndgameService.rewardChallenge(player, SANCTUM));
        assertEquals(1, player.getInventory().countItem(EndgameItems.CHORUS_SIGIL));
        assertFalse(EndgameService.canParticipate(player, SANCTUM));
        assertTrue(EndgameService.canParticipate(player, "minecraft:stronghold"));
        player.getInventory().clearContent();
    }

    @Test
    void echoCompassWorksOnlyInTheEnd() {
        var player = TestServer.host().player();
        EndgameItems.ECHO_COMPASS.use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(TestServer.run("tick 1").contains("actionbar: endgame.braritec_rpg.compass.end_only"));
    }
}
