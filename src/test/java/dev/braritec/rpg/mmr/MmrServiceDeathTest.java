/*
 * Checks MMR results settled from the death event: a PvP kill moves rating from loser to winner on
 * the settlement tick, a player killed by a hostile mob loses rating that the mob records, and a
 * neutral iron golem that kills a hostile mob gains rating once per victim.
 */
package dev.braritec.rpg.mmr;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drives the death event directly on players and mobs built in place, then reads the world's MMR
 * state before and after. Each test first reads a baseline rating through getOrCreateProfile, so
 * the later profile lookups find an entry to compare with. A mob kill is settled inside die
 * itself, while a PvP kill waits for the next server tick, so the two tests check at different
 * moments. The golem test also pins that a hostile's death is counted only once.
 */
class MmrServiceDeathTest {

    @Test
    void hostileMobKillCostsThePlayerRating() {
        var server = TestServer.host().server();
        var level = server.overworld();
        ServerPlayer victim = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Caido1400"), ClientInformation.createDefault());
        victim.setPos(1430, 70, 1430);
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(1431, 70, 1430);
        MmrWorldState state = MmrStateRepository.state(server);
        // Creating the profile here gives a baseline, so the drop below can be measured against
        // it.
        int before = state.getOrCreateProfile(victim.getUUID(), "Caido1400").rating();
        // The mob-attack source names the zombie as the killer, and the rating changes during this
        // call, with no tick needed.
        victim.die(level.damageSources().mobAttack(zombie));
        assertTrue(state.profile(victim.getUUID()).rating() < before);
        // The zombie's own profile, keyed by its UUID, records the win against a player.
        assertEquals(1, state.mobProfile(zombie.getUUID()).victoriesAgainstPlayers());
    }

    @Test
    void pvpKillIsSettledOnTheNextTick() {
        var server = TestServer.host().server();
        var level = server.overworld();
        ServerPlayer winner = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Duelista1400"), ClientInformation.createDefault());
        ServerPlayer loser = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Vencido1400"), ClientInformation.createDefault());
        winner.setPos(1440, 70, 1460);
        loser.setPos(1441, 70, 1460);
        MmrWorldState state = MmrStateRepository.state(server);
        int winnerBefore = state.getOrCreateProfile(winner.getUUID(), "Duelista1400").rating();
        int loserBefore = state.getOrCreateProfile(loser.getUUID(), "Vencido1400").rating();
        // A player-attack source routes the death to the PvP path, which only queues the result.
        loser.die(level.damageSources().playerAttack(winner));
        // Right after the death nothing has moved yet, which shows the settlement is deferred.
        assertEquals(winnerBefore, state.profile(winner.getUUID()).rating());
        // One tick is enough for the queued duel to be settled.
        TestServer.run("tick 1");
        int gain = state.profile(winner.getUUID()).rating() - winnerBefore;
        assertTrue(gain > 0);
        // Rating is zero-sum here: the loser drops by exactly what the winner gained.
        assertEquals(loserBefore - gain, state.profile(loser.getUUID()).rating());
    }

    @Test
    void neutralMobGainsRatingOncePerHostileVictim() {
        var level = TestServer.host().server().overworld();
        IronGolem golem = new IronGolem(EntityTypes.IRON_GOLEM, level);
        golem.setPos(1434, 70, 1434);
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(1435, 70, 1434);
        // The iron golem kills the zombie through a mob-attack source, which credits the golem's
        // profile.
        zombie.die(level.damageSources().mobAttack(golem));
        MobMmrProfile golemProfile = MmrStateRepository.state(level.getServer()).mobProfile(golem.getUUID());
        assertEquals(1, golemProfile.victoriesAgainstHostiles());
        assertTrue(golemProfile.rating() > golemProfile.initialRating());
        // Resolving the same victim a second time returns false, so a hostile's death pays its
        // killer once.
        assertFalse(NeutralMobMmrService.resolveHostileDeath(zombie, golem));
    }
}
