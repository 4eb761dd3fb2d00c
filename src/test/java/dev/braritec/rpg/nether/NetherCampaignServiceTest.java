/*
 * Checks the Nether campaign: seals and charm registered at start, the first tick in the Nether
 * (reached through a nether portal) awakening it once, the conquest reward (seal given once, counted, shown by /rpgnether), unknown
 * structure types refused, and stage rules.
 */
package dev.braritec.rpg.nether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Mixes tests on the server's shared player with pure checks on NetherProgressionData. The player
 * tests change its progression attachment, inventory or dimension and put each back in finally,
 * resetting the attachment to initial data and running one tick so the next test starts fresh. The
 * data checks chain step methods that each return the next data, which is reassigned.
 */
class NetherCampaignServiceTest {
    /**
     * Sums the stack counts of seal(0) over every inventory slot, so a second seal anywhere would
     * raise the count.
     */
    private static int seals(net.minecraft.server.level.ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(NetherCampaignItems.seal(0))) count += player.getInventory().getItem(slot).getCount();
        }
        return count;
    }

    @Test
    void fortressConquestGivesOneSealAndShowsInRpgnether() {
        var player = TestServer.host().player();
        try {
            // A stronghold is not a structure the campaign rewards, so the call returns false.
            assertFalse(NetherCampaignService.rewardChallenge(player, "minecraft:stronghold"));
            assertTrue(NetherCampaignService.rewardChallenge(player, "minecraft:fortress"));
            // A repeat fortress reward still returns true, but the count below stays at 1.
            assertTrue(NetherCampaignService.rewardChallenge(player, "minecraft:fortress"));
            assertEquals(1, seals(player));
            // The status arguments are matched exactly, so a change to their order or values fails
            // this line.
            assertTrue(TestServer.run("/rpgnether").contains("nether_campaign.braritec_rpg.status[0, 5, 1, 3, nether_campaign.braritec_rpg.stage.expedition]"));
        } finally {
            player.setAttached(NetherProgressionAttachments.DATA, NetherProgressionData.initial());
            player.getInventory().clearContent();
            TestServer.run("tick 1");
        }
    }

    @Test
    void firstTickInTheNetherAwakensTheCampaign() {
        var player = TestServer.host().player();
        var overworld = player.level();
        var saved = player.position();
        var nether = TestServer.host().server().getLevel(Level.NETHER);
        try {
            // Stands the player in the overworld and places a portal block one block east, at
            // 1331, 100, 1330, which finally clears.
            player.teleportTo(1330.5, 100, 1330.5);
            TestServer.run("place minecraft:nether_portal ~1 ~ ~");
            TestServer.run("move ~1 ~ ~");
            // Twenty ticks are enough here for the portal to carry the player over and for the
            // awakening message to appear.
            assertTrue(TestServer.run("tick 20").contains("nether_campaign.braritec_rpg.awakened"));
            assertEquals(nether, player.level());
            assertEquals(NetherProgressionStage.EXPEDITION, NetherProgressionAttachments.get(player).stage());
            // Twenty more ticks in the Nether bring no second message.
            assertFalse(TestServer.run("tick 20").contains("nether_campaign.braritec_rpg.awakened"));
        } finally {
            // Returns the player to the overworld at the saved position before the portal block is
            // removed.
            player.teleportTo(overworld, saved.x, saved.y, saved.z, Set.of(), 0.0F, 0.0F, true);
            overworld.setBlock(new BlockPos(1331, 100, 1330), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.setAttached(NetherProgressionAttachments.DATA, NetherProgressionData.initial());
            TestServer.run("tick 1");
        }
    }

    @Test
    void sealsAndCharmAreRegistered() {
        TestServer.host();
        assertSame(NetherCampaignItems.FORTRESS_SEAL, BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("braritec_rpg", "fortress_seal")));
        // seal(2) hands out the same registered instance as the named field.
        assertSame(NetherCampaignItems.SOUL_FOSSIL_SEAL, NetherCampaignItems.seal(2));
        assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("braritec_rpg", "infernal_ward_charm")));
    }

    @Test
    void stageNeedsAllBiomesAndConquestsBeforeMastery() {
        NetherProgressionData data = NetherProgressionData.initial().awaken();
        for (int index = 0; index < 5; index++) data = data.discoverBiome(index);
        data = data.completeConquest(0).completeConquest(1);
        // Five biomes and two conquests are not enough: the stage stays EXPEDITION, and master()
        // returns data equal to what it was given.
        assertEquals(NetherProgressionStage.EXPEDITION, data.stage());
        assertEquals(data, data.master());
        data = data.completeConquest(2);
        // The third conquest moves the stage to ATTUNED, and from there master() reaches MASTERED.
        assertEquals(NetherProgressionStage.ATTUNED, data.stage());
        assertEquals(NetherProgressionStage.MASTERED, data.master().stage());
    }
}
