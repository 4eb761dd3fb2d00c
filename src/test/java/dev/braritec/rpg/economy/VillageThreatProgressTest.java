/*
 * Checks threat-clearing commissions: a monster the player kills inside the contract's village
 * sector advances the contract by one, while kills in another sector or by no player do not.
 */
package dev.braritec.rpg.economy;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VillageThreatProgressTest {

    /**
     * Builds a zombie at the given x, z 3520.5, without adding it to the world, and deals 1000
     * damage, far above its health, so the hit kills it; the source is either the host player's
     * attack or a generic one with no player.
     */
    private static void kill(double x, boolean byPlayer) {
        var level = TestServer.host().server().overworld();
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(x, 70, 3520.5);
        var source = byPlayer ? level.damageSources().playerAttack(TestServer.host().player()) : level.damageSources().generic();
        zombie.hurtServer(level, source, 1000f);
    }

    @Test
    void monsterKillsInTheVillageSectorAdvanceTheContract() {
        var server = TestServer.host().server();
        var state = VillageCommissionState.get(server);
        String player = TestServer.host().player().getUUID().toString();
        // The village key is computed by the same runtime that judges kills, so the contract's
        // village is exactly the sector holding 1520, 3520.
        String village = VillageCommissionRuntime.villageKey(server.overworld(), new BlockPos(1520, 70, 3520));
        long now = server.overworld().getGameTime();
        state.expire(Long.MAX_VALUE);
        // The contract starts at progress 0 with a target of 8, so one counted kill shows as
        // progress 1 and the contract stays active.
        state.accept(new VillageCommission(player, village, "board:1520", "clear_threats", "", 8, 0, now, now + 100_000, List.of()), Long.MAX_VALUE);
        try {
            // A kill by the player at x 1520.5 lies in the contract's sector and raises progress
            // to 1.
            kill(1520.5, true);
            assertEquals(1, state.active(player).progress());
            // A kill 4096 blocks further east is in another sector, and a kill with a generic
            // source has no player, so progress must stay at 1.
            kill(1520.5 + 4096, true);
            kill(1520.5, false);
            assertEquals(1, state.active(player).progress());
        } finally {
            // Clean-up runs in finally so a failed assertion still leaves no contract; the
            // zero-tick run afterwards advances no game time.
            state.expire(Long.MAX_VALUE);
            TestServer.run("tick 0");
        }
    }
}
