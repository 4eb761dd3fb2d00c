/*
 * Checks what OfficialAdmissionSaveMixin writes into a staged player's save through
 * ServerPlayer.saveWithoutId (which runs addAdditionalSaveData): while the player waits as a spectator,
 * the save keeps the game mode and invulnerability from before the staging.
 */
package dev.braritec.rpg;

import com.mojang.authlib.GameProfile;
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

class OfficialAdmissionSaveJobTest {

    @Test
    void stagedSaveKeepsThePreAdmissionState() {
        var server = TestServer.host().server();
        var player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Admitido2400"), ClientInformation.createDefault());
        player.setGameMode(GameType.ADVENTURE);
        OfficialAdmissionStaging.begin(player);
        assertEquals(GameType.SPECTATOR, player.gameMode.getGameModeForPlayer());
        TagValueOutput staged = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        player.saveWithoutId(staged);
        assertEquals(GameType.ADVENTURE.getId(), staged.buildResult().getIntOr("playerGameType", -1));
        assertFalse(staged.buildResult().getBooleanOr("Invulnerable", true));
        OfficialAdmissionStaging.restore(player);
    }
}
