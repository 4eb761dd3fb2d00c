/*
 * Checks the chest upgrade StorageChestUpgradeMixin runs at the head of Item.useOn, reached as the game
 * does through ServerPlayerGameMode.useItemOn: a sneaking player using eight gold ingots on a vanilla
 * chest turns it into a gold storage chest and spends the ingots; iron ingots leave the chest alone.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.storage.StorageChestBlock;
import dev.braritec.rpg.storage.StorageChestTier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageChestUpgradeJobTest {

    @Test
    void sneakingWithGoldUpgradesTheChest() {
        // The check runs inside the callback handed to IndustryAdmission.at with these
        // coordinates, and the chest sits one block east of them, at x 2471.
        IndustryAdmission.at(2470, 4470, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos chest = new BlockPos(2471, 70, 4470);
            // One hit result, aimed at the chest's centre on its top face, serves both uses, so
            // the held item is the only thing that differs between them.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(chest), Direction.UP, chest, false);
            // The tests' world starts empty, so a plain chest has to be placed before anything can
            // be used on it.
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            // Sneaking is switched on before either use, and the finally block switches it off
            // because the same joined player carries over into later tests.
            TestServer.sneak(player, true);
            try {
                ItemStack iron = new ItemStack(Items.IRON_INGOT, 8);
                // The stack goes into the main hand as well as into useItemOn, because the count
                // check at the end reads the main hand.
                player.setItemInHand(InteractionHand.MAIN_HAND, iron);
                player.gameMode.useItemOn(player, level, iron, InteractionHand.MAIN_HAND, hit);
                // Iron goes first, and the chest must still be vanilla afterwards, so the change
                // seen after the gold use comes from the gold alone.
                assertTrue(level.getBlockState(chest).is(Blocks.CHEST));
                ItemStack gold = new ItemStack(Items.GOLD_INGOT, 8);
                player.setItemInHand(InteractionHand.MAIN_HAND, gold);
                player.gameMode.useItemOn(player, level, gold, InteractionHand.MAIN_HAND, hit);
                // The second argument prints the block state when the assertion fails, which shows
                // what the chest turned into instead.
                assertTrue(level.getBlockState(chest).getBlock() instanceof StorageChestBlock storage && storage.tier() == StorageChestTier.GOLD,
                        level.getBlockState(chest).toString());
                // All eight ingots are spent, so the count goes from 8 to 0 for the gold tier.
                assertEquals(0, player.getMainHandItem().getCount());
            } finally {
                TestServer.sneak(player, false);
                // The block goes back to air so that later tests placing blocks near here start
                // from empty space.
                level.setBlock(chest, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
