/*
 * Checks the alliance BondEntityMixin answers isAlliedTo with (BondService.allies): players on the
 * same scoreboard team are allies, players on different or no teams and unowned mobs are not.
 */
package dev.braritec.rpg.companion.bond;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.companion.bond.BondService;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BondEntityJobTest {

    private static ServerPlayer stranger(String name) {
        var server = TestServer.host().server();
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    @Test
    void sameTeamPlayersAreAllies() {
        var scoreboard = TestServer.host().server().getScoreboard();
        ServerPlayer first = stranger("Aliado2400"), second = stranger("Aliado2401"), loner = stranger("Solo2402");
        var team = scoreboard.addPlayerTeam("bond2400");
        var other = scoreboard.addPlayerTeam("bond2401");
        try {
            scoreboard.addPlayerToTeam(first.getScoreboardName(), team);
            scoreboard.addPlayerToTeam(second.getScoreboardName(), team);
            assertTrue(BondService.allies(first, second));
            assertFalse(BondService.allies(first, loner));
            scoreboard.addPlayerToTeam(loner.getScoreboardName(), other);
            assertFalse(BondService.allies(first, loner));
            assertFalse(BondService.allies(first, new Zombie(EntityTypes.ZOMBIE, first.level())));
            assertFalse(BondService.allies(first, null));
        } finally {
            scoreboard.removePlayerTeam(team);
            scoreboard.removePlayerTeam(other);
        }
    }
}
