/*
 * Checks a TNT blast damaging a claimed beacon and its owner's repair, as players do it (the host's verbs): the owner claims
 * the beacon, a TNT block stands beside it, and a stranger walks in and lights it. Flint and steel on a claimed block is
 * refused to a stranger (SiegeInteractionService); a fire charge lights it, so the primed TNT is the stranger's. Its blast
 * (ServerExplosion, FortificationExplosionMixin, SiegeExplosionService: direct TNT contact with the beacon, blamed on the
 * unauthorised igniter) damages the beacon and alerts the owner, who repairs it sneaking with iron ingots.
 */
package dev.braritec.rpg.territory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.AccountState;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class BeaconTntSiegeJobTest {
    @Test
    void aStrangersTntDamagesTheClaimedBeaconWhichItsOwnerRepairs() {
        IndustryAdmission.at(6800, 3000, () -> {
            var server = TestServer.host().server();
            var player = TestServer.host().player();
            BlockPos beacon = new BlockPos(6800, 71, 3003);
            TestServer.run("as Raider6800 move 6803 70 3000");
            var rival = server.getPlayerList().getPlayerByName("Raider6800");
            // The stranger has confirmed a character, as the test player has (TestServer).
            var profile = AccountState.get(server).profile(AccountRuntime.identity(rival.getUUID()));
            var confirmed = profile.get("confirmed");
            profile.addProperty("confirmed", true);
            try {
                TestServer.run("fill minecraft:iron_block 6799 70 3002 6801 70 3004");
                TestServer.run("place minecraft:beacon 6800 71 3003");
                TestServer.run("tick 1");
                TestServer.run("hold minecraft:emerald");
                assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
                TestServer.run("place minecraft:tnt 6801 71 3003");
                TestServer.run("as Raider6800 hold minecraft:fire_charge");
                TestServer.run("as Raider6800 use 6801 71 3003");
                TestServer.run("move 6800 70 2990");
                String blast = TestServer.run("tick 80");
                assertTrue(blast.contains("siege.braritec_rpg.started") && blast.contains("block crack: 6800, 71, 3003"), blast);
                assertTrue(damage(beacon) > 0);
                TestServer.run("move 6800 70 3000");
                TestServer.run("sneak on");
                TestServer.run("hold minecraft:iron_ingot 3");
                assertTrue(TestServer.run("use 6800 71 3003").contains("siege_repair.braritec_rpg.complete"));
                assertEquals(0, damage(beacon));
            } finally {
                TestServer.run("sneak off");
                TestServer.run("move 6800 70 3000");
                TestServer.run("/faro abandonar confirmar");
                TestServer.run("fill minecraft:air 6799 70 3002 6801 71 3004");
                profile.add("confirmed", confirmed);
                TestServer.run("as Raider6800 move 6800 70 3090");
                player.setHealth(player.getMaxHealth());
            }
        });
    }

    private static int damage(BlockPos beacon) {
        return SiegeDamageState.get(TestServer.host().server())
                .view("minecraft:overworld", beacon, "minecraft:beacon", System.currentTimeMillis()).accumulatedHalfUnits();
    }
}
