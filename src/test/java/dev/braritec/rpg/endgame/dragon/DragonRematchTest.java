/*
 * Checks who may vote for a dragon rematch: only survival players on the End island (within 160
 * blocks of the centre) qualify, and then only after a first dragon kill; a refused vote starts no
 * session and tells the player why.
 */
package dev.braritec.rpg.endgame.dragon;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.endgame.EndgameService;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DragonRematchTest {

    private static String reason(ServerPlayer player) {
        return DragonRematch.availabilityComponent(player).getString();
    }

    @Test
    void onlyLocalSurvivalPlayersAfterAFirstKillMayVote() {
        var server = TestServer.host().server();
        var end = server.getLevel(Level.END);
        assertFalse(DragonRematch.accept(EndgameService.runtime(), TestServer.host().player()));
        assertTrue(TestServer.run("tick 0").contains("dragon_rematch.braritec_rpg.requires_survival"));
        ServerPlayer islander = new ServerPlayer(server, end, new GameProfile(UUID.randomUUID(), "Isleña1400"), ClientInformation.createDefault());
        islander.setPos(100, 70, 100);
        assertTrue(DragonRematch.local(islander));
        assertEquals("dragon_rematch.braritec_rpg.first_dragon", reason(islander));
        islander.setGameMode(GameType.CREATIVE);
        assertEquals("dragon_rematch.braritec_rpg.requires_survival", reason(islander));
        islander.setGameMode(GameType.SURVIVAL);
        islander.setPos(120, 70, 120);
        assertFalse(DragonRematch.local(islander));
        assertEquals("dragon_rematch.braritec_rpg.requires_survival", reason(islander));
        assertFalse(DragonRematch.accept(EndgameService.runtime(), islander));
        assertNull(DragonRematch.session(end));
    }
}
