/*
 * Checks the refusals of a reservoir bucket (ReservoirBucketItem.use): looking at nothing passes,
 * a bucket holding neither water nor lava refuses to pour, and a lava pour is refused while the
 * lava bucket cooldown runs, keeping its units; aimed at a water source it picks the source up
 * into one unit.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

class ReservoirBucketItemTest {
    @Test
    void pourRefusals() {
        IndustryAdmission.at(2830, 4830, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            var item = BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(InfrastructureCatalog.bucket(InfrastructureCatalog.BUCKETS.get(1))));
            ItemStack stack = new ItemStack(item);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            var lavaGroup = player.getCooldowns().getCooldownGroup(Items.LAVA_BUCKET.getDefaultInstance());
            try {
                player.setXRot(-90F);
                ReservoirBucketItem.store(stack, "water", 1);
                assertEquals(InteractionResult.PASS, item.use(level, player, InteractionHand.MAIN_HAND));
                player.setXRot(90F);
                ReservoirBucketItem.store(stack, "honey", 1);
                assertEquals(InteractionResult.FAIL, item.use(level, player, InteractionHand.MAIN_HAND));
                ReservoirBucketItem.store(stack, "lava", 2);
                player.getCooldowns().addCooldown(lavaGroup, 200);
                assertEquals(InteractionResult.FAIL, item.use(level, player, InteractionHand.MAIN_HAND));
                assertEquals(2, ReservoirBucketItem.units(stack));
            } finally {
                player.getCooldowns().removeCooldown(lavaGroup);
                player.setXRot(0F);
            }
        });
    }

    /* Looking down at a water source: one unit stored and the source taken up. */
    @Test
    void fillsFromWaterSource() {
        IndustryAdmission.at(2830, 4850, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos water = new BlockPos(2830, 69, 4851);
            level.setBlock(water, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            var item = BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(InfrastructureCatalog.bucket(InfrastructureCatalog.BUCKETS.get(1))));
            ItemStack stack = new ItemStack(item);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            player.setYRot(0F);
            player.setXRot(47F);
            try {
                assertEquals(InteractionResult.SUCCESS, item.use(level, player, InteractionHand.MAIN_HAND));
                assertEquals(1, ReservoirBucketItem.units(stack));
                assertEquals("water", ReservoirBucketItem.fluid(stack));
                assertTrue(level.getBlockState(water).isAir());
            } finally {
                player.setXRot(0F);
            }
        });
    }
}
