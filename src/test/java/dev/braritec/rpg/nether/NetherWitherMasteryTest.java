/*
 * Checks the Wither kill in the Nether: a player below ATTUNED is told what is still locked, a kill
 * outside the Nether changes nothing, and an ATTUNED player's kill masters the campaign and gives
 * the infernal ward charm.
 */
package dev.braritec.rpg.nether;

import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NetherWitherMasteryTest {
    /**
     * Makes a fresh Wither at a fixed spot in the given level and hits it for 100,000 with the
     * player's attack source, so the damage names the player as killer. It then discards the body
     * and returns the output of a zero-tick run, which carries whatever chat the kill produced.
     */
    private static String killWither(ServerLevel level, ServerPlayer player) {
        WitherBoss wither = new WitherBoss(EntityTypes.WITHER, level);
        wither.setPos(1210.5, 100, 3210.5);
        var source = player.damageSources().playerAttack(player);
        wither.hurtServer(level, source, 100_000.0F);
        wither.discard();
        return TestServer.run("tick 0");
    }

    /**
     * Awakens the campaign, discovers biome indices 0 to 4 and completes conquests 0, 1 and 2,
     * which the test expects to read back as the ATTUNED stage.
     */
    private static NetherProgressionData attuned() {
        NetherProgressionData data = NetherProgressionData.initial().awaken();
        for (int index = 0; index < 5; index++) data = data.discoverBiome(index);
        return data.completeConquest(0).completeConquest(1).completeConquest(2);
    }

    @Test
    void witherKillInTheNetherMastersOnlyAnAttunedPlayer() {
        var player = TestServer.host().player();
        var server = TestServer.host().server();
        var nether = server.getLevel(Level.NETHER);
        try {
            player.setAttached(NetherProgressionAttachments.DATA, NetherProgressionData.initial());
            // With fresh data, the Nether kill is refused, and the locked message carries the
            // counts 0, 5, 0, 3 taken from that data.
            assertTrue(killWither(nether, player).contains("nether_campaign.braritec_rpg.wither_locked[0, 5, 0, 3]"));
            player.setAttached(NetherProgressionAttachments.DATA, attuned());
            // A kill in the overworld with ATTUNED data must leave the stage untouched, so only
            // Nether kills can master the campaign.
            killWither(server.overworld(), player);
            assertEquals(NetherProgressionStage.ATTUNED, NetherProgressionAttachments.get(player).stage());
            assertTrue(killWither(nether, player).contains("nether_campaign.braritec_rpg.mastered"));
            assertEquals(NetherProgressionStage.MASTERED, NetherProgressionAttachments.get(player).stage());
            assertEquals(1, player.getInventory().countItem(NetherCampaignItems.INFERNAL_WARD_CHARM));
        } finally {
            // Resets the attachment, clears the charm from the inventory and flushes output, so
            // the shared host player starts clean for any later test.
            player.setAttached(NetherProgressionAttachments.DATA, NetherProgressionData.initial());
            player.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
