/*
 * Checks that an operator's /gamemode creative (ServerPlayer.setGameMode) marks the player's MMR
 * profile as having used Creative, and that a switch that changes nothing does not.
 */
package dev.braritec.rpg.mmr;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class CreativeModeChangeTest {
    @Test
    void switchingToCreativeIsRecorded() {
        var server = TestServer.host().server();
        // A fresh player with a random UUID is built and never placed in the player list, so its
        // MMR profile starts with no Creative history.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Creador27"), ClientInformation.createDefault());
        // The player is made an operator so that /gamemode is allowed from its own command source.
        server.getPlayerList().op(player.nameAndId());
        try {
            // The player is already in survival, so this switch changes nothing and must not set
            // the Creative flag.
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/gamemode survival");
            assertFalse(MmrStateRepository.state(server).getOrCreateProfile(player.getUUID(), player.getScoreboardName()).everUsedCreative());
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/gamemode creative");
            // isCreative confirms the command took effect, so a failed command cannot be mistaken
            // for a missing flag.
            assertTrue(player.isCreative());
            assertTrue(MmrStateRepository.state(server).getOrCreateProfile(player.getUUID(), player.getScoreboardName()).everUsedCreative());
        } finally {
            // The operator entry is removed even when an assertion fails, so the op list does not
            // keep the test player.
            server.getPlayerList().deop(player.nameAndId());
        }
    }
}
