/*
 * Checks what OfficialAdmissionSaveMixin writes into a staged player's save
 * (OfficialAdmissionStaging.writeOriginalState): the game mode and invulnerability from before the
 * spectator staging, and nothing once the player is restored.
 */
package dev.braritec.rpg;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.official.OfficialAdmissionStaging;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OfficialAdmissionSaveJobTest {

    @Test
    void stagedSaveKeepsThePreAdmissionState() {
        var server = TestServer.host().server();
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Admitido2400"), ClientInformation.createDefault());
        player.setGameMode(GameType.ADVENTURE);
        OfficialAdmissionStaging.begin(player);
        OfficialAdmissionStaging.begin(player);
        assertEquals(GameType.SPECTATOR, player.gameMode.getGameModeForPlayer());
        TagValueOutput staged = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        OfficialAdmissionStaging.writeOriginalState(player, staged);
        assertEquals(GameType.ADVENTURE.getId(), staged.buildResult().getIntOr("playerGameType", -1));
        assertFalse(staged.buildResult().getBooleanOr("Invulnerable", true));
        assertTrue(staged.buildResult().contains("abilities"));
        OfficialAdmissionStaging.restore(player);
        assertEquals(GameType.ADVENTURE, player.gameMode.getGameModeForPlayer());
        TagValueOutput restored = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        OfficialAdmissionStaging.writeOriginalState(player, restored);
        assertTrue(restored.buildResult().isEmpty());
    }
}
