/*
 * Checks a creeper's blast opening a siege on a claimed beacon, as players do it (the host's verbs): the owner claims
 * the beacon, a stranger lights a creeper beside it with flint and steel (SiegeSessionService's UseEntityCallback
 * records the ignition), and its blast (ServerExplosion: the beacon's blast resistance, 3.0, lets it reach the beacon;
 * FortificationExplosionMixin, SiegeExplosionService blaming the igniter) damages the beacon and starts the siege.
 */
package dev.braritec.rpg.territory;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class BeaconCreeperSiegeJobTest {
    @Test
    void aStrangersLitCreeperBesideAClaimedBeaconOpensASiege() {
        IndustryAdmission.at(6850, 3000, () -> {
            var server = TestServer.host().server();
            var player = TestServer.host().player();
            TestServer.run("as Raider6850 move 6853 70 3000");
            var rival = server.getPlayerList().getPlayerByName("Raider6850");
            var profile = AccountState.get(server).profile(AccountRuntime.identity(rival.getUUID()));
            var confirmed = profile.get("confirmed");
            profile.addProperty("confirmed", true);
            try {
                TestServer.run("fill minecraft:iron_block 6849 70 3002 6851 70 3004");
                TestServer.run("place minecraft:beacon 6850 71 3003");
                TestServer.run("tick 1");
                TestServer.run("hold minecraft:emerald");
                assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
                // The creeper stands level with the beacon, beside its pyramid, so the blast sees it.
                TestServer.run("place minecraft:stone 6852 70 3003");
                TestServer.run("summon minecraft:creeper 6852 71 3003");
                TestServer.run("as Raider6850 hold minecraft:flint_and_steel");
                // Both players then walk off, out of the creeper's sight, so it swells where it stands.
                String blast = TestServer.run("as Raider6850 interact 6852 71 3003") + TestServer.run("as Raider6850 move 6850 70 3040")
                        + TestServer.run("move 6850 70 2975") + TestServer.run("tick 60");
                assertTrue(blast.contains("chat: siege.braritec_rpg.started[Raider6850, creeper, 6850, 71, 3003]"), blast);
                assertTrue(SiegeDamageState.get(server).view("minecraft:overworld", new BlockPos(6850, 71, 3003), "minecraft:beacon",
                        System.currentTimeMillis()).accumulatedHalfUnits() > 0);
            } finally {
                player.level().getEntitiesOfClass(Creeper.class, new AABB(6840, 60, 2990, 6860, 80, 3010)).forEach(Creeper::discard);
                TestServer.run("move 6850 70 3000");
                TestServer.run("/faro abandonar confirmar");
                TestServer.run("fill minecraft:air 6849 70 3002 6852 71 3004");
                profile.add("confirmed", confirmed);
                TestServer.run("as Raider6850 move 6850 70 3090");
                player.setHealth(player.getMaxHealth());
            }
        });
    }
}
