/*
 * Checks the spyglass siege inspection: a block looked at inside an active claim reports its
 * structure, damage and the damage needed to break it, while the same block outside a claim, or
 * air, gives no reading.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SiegeInspectionTest {
    @Test
    void claimedBlockReportsItsIntegrityAndUnclaimedOneNothing() {
        ServerPlayer player = TestServer.host().player();
        ServerLevel level = player.level();
        player.teleportTo(1750.5, 70, 3700.5);
        player.setYRot(0);
        player.setXRot(0);
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        BlockPos planks = eye.offset(0, 0, 2);
        level.setBlock(planks, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        assertNull(SiegeStructureInspectionService.inspect(player, 8));
        BlockPos beacon = eye.offset(3, 0, 3);
        for (int l = 1; l <= 4; l++) for (int dx = -l; dx <= l; dx++) for (int dz = -l; dz <= l; dz++)
            level.setBlock(beacon.offset(dx, -l, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
        TestServer.run("tick 1");
        player.setYRot(-45);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        try {
            assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
            player.setYRot(0);
            var integrity = SiegeStructureInspectionService.inspect(player, 8);
            assertEquals(planks, integrity.root());
            assertEquals("block.minecraft.oak_planks", integrity.blockTranslationKey());
            assertEquals(0, integrity.damageHalfUnits());
            // Oak planks are of the wood tier (the data's fortification/wood tag): a wall of 2 x 2 TNT, 8 half units.
            assertEquals(8, integrity.requiredHalfUnits());
            assertEquals(1, integrity.memberCount());
            level.setBlock(planks, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertNull(SiegeStructureInspectionService.inspect(player, 8));
        } finally {
            player.setYRot(-45);
            TestServer.run("/faro abandonar confirmar");
            player.setYRot(0);
            player.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
