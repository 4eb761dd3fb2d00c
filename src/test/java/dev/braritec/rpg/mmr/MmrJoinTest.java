/*
 * Checks MMR setup on join: a joining player gets a profile, flagged as having used Creative when
 * joining in Creative, the profile view is synced to the player, and the player's rating is
 * written to the "rpg_mmr" scoreboard objective.
 */
package dev.braritec.rpg.mmr;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.ScoreHolder;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MmrJoinTest {

    @Test
    void joiningCreatesSyncsAndScoresTheProfile() {
        var server = TestServer.host().server();
        // Both players are built without a connection and never placed in the player list; the
        // join is run only through the event below.
        ServerPlayer builder = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Creativa1400"), ClientInformation.createDefault());
        ServerPlayer fighter = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Guerrera1400"), ClientInformation.createDefault());
        // The builder is switched to Creative before joining, so the join handlers see a player in
        // Creative.
        builder.setGameMode(GameType.CREATIVE);
        // Invoking the JOIN event directly runs every registered join handler for each player, one
        // after the other.
        ServerPlayerEvents.JOIN.invoker().onJoin(builder);
        ServerPlayerEvents.JOIN.invoker().onJoin(fighter);
        MmrWorldState state = MmrStateRepository.state(server);
        // Only the builder's profile carries the Creative flag, and joining in survival leaves the
        // fighter's clear.
        assertTrue(state.profile(builder.getUUID()).everUsedCreative());
        assertFalse(state.profile(fighter.getUUID()).everUsedCreative());
        // The fighter's attachment must be marked synced and hold the same rating as the stored
        // profile.
        assertTrue(PlayerMmrAttachments.get(fighter).synced());
        assertEquals(state.profile(fighter.getUUID()).rating(), PlayerMmrAttachments.get(fighter).rating());
        var objective = server.getScoreboard().getObjective(MmrScoreboard.CANONICAL_OBJECTIVE_ID);
        // The score is looked up by the name Guerrera1400, the fighter's profile name, because the
        // player is the score holder only through that name.
        assertEquals(state.profile(fighter.getUUID()).rating(), server.getScoreboard().getPlayerScoreInfo(ScoreHolder.forNameOnly("Guerrera1400"), objective).value());
        // A zero-tick run at the end lets the server handle what the joins queued, so this test's
        // output does not reach later tests.
        TestServer.run("tick 0");
    }
}
