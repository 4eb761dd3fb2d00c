/*
 * Checks the Nether campaign's lava rescue on its tick: a MASTERED player low on health standing
 * in lava with the charm is pulled back to the remembered safe spot, told so, and the charm wears;
 * without the charm nothing happens.
 */
package dev.braritec.rpg.nether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * One test builds MASTERED progression data with a remembered safe spot, clears a standing space
 * at that spot in the Nether, and puts the player in lava at low health. Ticks without the charm
 * must leave the player there, and ticks after the charm is added must rescue it. Every block,
 * effect, item and attachment the test touches is undone in finally, and the player is returned to
 * its overworld position.
 */
class NetherLavaRescueTest {
    /**
     * Returns the first inventory slot holding the charm, or -1 when none does.
     */
    private static int slot(net.minecraft.server.level.ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(NetherCampaignItems.INFERNAL_WARD_CHARM)) return slot;
        return -1;
    }

    @Test
    void masteredPlayerInLavaIsRescuedWithCharm() {
        var player = TestServer.host().player();
        var overworld = player.level();
        var saved = player.position();
        var nether = TestServer.host().server().getLevel(Level.NETHER);
        // Same height, 5 blocks apart on x and z.
        BlockPos safe = new BlockPos(2840, 100, 4840), lava = new BlockPos(2845, 100, 4845);
        NetherProgressionData data = NetherProgressionData.initial().awaken();
        for (int index = 0; index < 5; index++) data = data.discoverBiome(index);
        // The steps follow the stage rules checked in the campaign test: all five biomes and three
        // conquests come before master(), and then the safe spot is remembered.
        data = data.completeConquest(0).completeConquest(1).completeConquest(2).master().remember(safe);
        try {
            // Netherrack underneath and two blocks of air give the player a place to stand at the
            // safe spot.
            nether.setBlock(safe.below(), Blocks.NETHERRACK.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(safe, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(safe.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(lava, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            // At the centre of the lava cell and 0.2 above its base, so the player stands in the
            // lava.
            player.teleportTo(nether, 2845.5, 100.2, 4845.5, Set.of(), 0.0F, 0.0F, true);
            player.setAttached(NetherProgressionAttachments.DATA, data);
            player.setHealth(5.0F);
            // Lava hurts: fire resistance keeps the player alive in it while the rescue is looked for.
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 200));
            // No charm yet, so twenty ticks bring no rescue.
            assertFalse(TestServer.run("tick 20").contains("nether_campaign.braritec_rpg.lava_rescue"));
            ItemStack charm = new ItemStack(NetherCampaignItems.INFERNAL_WARD_CHARM);
            player.getInventory().add(charm);
            assertTrue(TestServer.run("tick 20").contains("nether_campaign.braritec_rpg.lava_rescue"));
            assertEquals(safe, player.blockPosition());
            // One rescue wears the charm by exactly one point.
            assertEquals(1, player.getInventory().getItem(slot(player)).getDamageValue());
        } finally {
            nether.setBlock(lava, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.setHealth(player.getMaxHealth());
            player.removeEffect(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE);
            player.clearFire();
            player.getInventory().clearContent();
            player.teleportTo(overworld, saved.x, saved.y, saved.z, Set.of(), 0.0F, 0.0F, true);
            player.setAttached(NetherProgressionAttachments.DATA, NetherProgressionData.initial());
            TestServer.run("tick 1");
        }
    }
}
