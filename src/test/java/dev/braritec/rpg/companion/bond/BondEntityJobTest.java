/*
 * Checks the alliance BondEntityMixin gives Entity.isAlliedTo: once the test player chooses a tamed wolf
 * as companion (/companero elegir), the wolf is allied to a player on its owner's scoreboard team and
 * not to a player on another team.
 */
package dev.braritec.rpg.companion.bond;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.companion.CompanionItems;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The owner, a teammate and a player on a second team all exist as ServerPlayers. Only their
 * scoreboard names and their roles as isAlliedTo targets are used.
 */
class BondEntityJobTest {

    /**
     * These players are built with a random profile and are never added to the level.
     */
    private static ServerPlayer stranger(String name) {
        var server = TestServer.host().server();
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    @Test
    void chosenCompanionIsAlliedToItsOwnersTeam() {
        // The test body runs inside IndustryAdmission.at for x 2530, z 4530, and the wolf is
        // placed one block from that spot.
        IndustryAdmission.at(2530, 4530, () -> {
            ServerPlayer owner = TestServer.host().player();
            var scoreboard = TestServer.host().server().getScoreboard();
            ServerPlayer mate = stranger("Aliado2400"), loner = stranger("Solo2402");
            var team = scoreboard.addPlayerTeam("bond2400");
            var other = scoreboard.addPlayerTeam("bond2401");
            Wolf wolf = new Wolf(EntityTypes.WOLF, owner.level());
            wolf.setPos(2531.5, 70, 4530.5);
            // The wolf is tamed by the owner before it enters the level, so it already counts as
            // the owner's tamed wolf when /companero elegir looks it up.
            wolf.tame(owner);
            owner.level().addFreshEntity(wolf);
            // The whistle is held because /companero refuses a player without it, as
            // BondServiceTest shows.
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(CompanionItems.WHISTLE));
            try {
                scoreboard.addPlayerToTeam(owner.getScoreboardName(), team);
                scoreboard.addPlayerToTeam(mate.getScoreboardName(), team);
                scoreboard.addPlayerToTeam(loner.getScoreboardName(), other);
                // Before the wolf is chosen, sharing the owner's team is not enough: the mate is
                // not an ally yet.
                assertFalse(wolf.isAlliedTo(mate));
                String chosen = TestServer.run("/companero elegir " + wolf.getUUID());
                // The command output is passed as the failure message, so a refusal shows why.
                assertTrue(chosen.contains("Compañero elegido"), chosen);
                assertTrue(wolf.isAlliedTo(mate));
                assertFalse(wolf.isAlliedTo(loner));
            } finally {
                // The companion is sent to rest, the wolf is discarded and both teams are removed.
                // Removing a team also drops the memberships of all three players.
                TestServer.run("/companero descansar");
                wolf.discard();
                scoreboard.removePlayerTeam(team);
                scoreboard.removePlayerTeam(other);
            }
        });
    }
}
