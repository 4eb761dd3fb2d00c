/*
 * Checks End progression: a dragon dying in the End (not elsewhere) flags the world and counts the
 * kill, awakening gives the Echo Compass
 * once, sanctuaries admit only awakened players lacking their sigil, and the compass refuses use
 * outside the End.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Uses the shared server and host player; the dragon test swaps in a fresh world state and puts
 * the saved one back.
 */
class EndgameServiceTest {

    /**
     * Id of the chorus sanctuary used as the gated structure.
     */
    private static final String SANCTUM = "braritec_rpg:end_chorus_sanctum";

    /* A dragon killed in the overworld leaves the End dormant; one killed in the End awakens it with one kill. */
    @Test
    void dragonDeathAwakensTheWorld() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        var saved = EndWorldState.get(server);
        // A fresh EndWorldState makes awakened and the kill count start from zero.
        server.getDataStorage().set(EndWorldState.TYPE, new EndWorldState());
        var away = EntityTypes.ENDER_DRAGON.spawn(server.overworld(), new BlockPos(1600, 90, 1600), EntitySpawnReason.NATURAL);
        var dragon = EntityTypes.ENDER_DRAGON.spawn(end, new BlockPos(0, 90, 0), EntitySpawnReason.NATURAL);
        try {
            // 1000 damage kills the overworld dragon, which must leave the End dormant.
            away.hurtServer(server.overworld(), server.overworld().damageSources().generic(), 1000F);
            assertFalse(EndWorldState.get(server).awakened());
            dragon.hurtServer(end, end.damageSources().generic(), 1000F);
            assertTrue(EndWorldState.get(server).awakened());
            // The End kill is counted once.
            assertEquals(1, EndWorldState.get(server).dragonKills());
        } finally {
            away.discard();
            dragon.discard();
            // The End's dragon fight has recorded the kill, so forgetKill resets it, and the saved
            // world state is then restored.
            EndDragonFights.forgetKill(end.getDragonFight());
            server.getDataStorage().set(EndWorldState.TYPE, saved);
        }
    }

    @Test
    void awakeningAndSigilsGateSanctuaries() {
        var player = TestServer.host().player();
        // The inventory is cleared first so the compass and sigil counts start at zero.
        player.getInventory().clearContent();
        // A player who is not awakened is admitted to neither the sanctuary nor the convergence.
        assertFalse(EndgameService.canParticipate(player, SANCTUM));
        assertFalse(EndgameService.canParticipate(player, EndgameService.CONVERGENCE_STRUCTURE));
        EndgameService.runtime().awaken(player, true);
        // Awakening twice still leaves one compass.
        EndgameService.runtime().awaken(player, true);
        assertTrue(TestServer.run("tick 1").contains("chat: endgame.braritec_rpg.awakened"));
        assertEquals(1, player.getInventory().countItem(EndgameItems.ECHO_COMPASS));
        assertTrue(EndgameService.canParticipate(player, SANCTUM));
        assertTrue(EndgameService.rewardChallenge(player, SANCTUM));
        assertEquals(1, player.getInventory().countItem(EndgameItems.CHORUS_SIGIL));
        // Once the player holds its sigil, the sanctuary refuses them.
        assertFalse(EndgameService.canParticipate(player, SANCTUM));
        // A stronghold, not an End structure, stays open here.
        assertTrue(EndgameService.canParticipate(player, "minecraft:stronghold"));
        player.getInventory().clearContent();
    }

    @Test
    void echoCompassWorksOnlyInTheEnd() {
        var player = TestServer.host().player();
        // The host player is outside the End, so use only sends the End-only notice, seen on the
        // next tick.
        EndgameItems.ECHO_COMPASS.use(player.level(), player, InteractionHand.MAIN_HAND);
        assertTrue(TestServer.run("tick 1").contains("actionbar: endgame.braritec_rpg.compass.end_only"));
    }
}
