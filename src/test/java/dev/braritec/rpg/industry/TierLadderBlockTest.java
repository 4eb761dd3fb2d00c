/*
 * Checks placing a tier ladder (TierLadderBlock.getStateForPlacement): against a wall it faces the
 * clicked face and is waterlogged only when placed into water; on a floor it turns toward the
 * player.
 */
package dev.braritec.rpg.industry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class TierLadderBlockTest {
    @Test
    void placementFacesWallAndWaterlogsInWater() {
        var player = TestServer.host().player();
        var level = player.level();
        // The first entry of LADDERS is looked up by its catalog id and cast to TierLadderBlock,
        // so the test fails with a ClassCastException if that id is registered as some other block
        // type.
        var ladder = (TierLadderBlock) BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id(InfrastructureCatalog.ladder(InfrastructureCatalog.LADDERS.get(0))));
        // The stone at wall is what the ladder leans on. Because the clicked face is EAST, the
        // placement context targets wall.east(), which is spot.
        BlockPos wall = new BlockPos(2990, 70, 4990), spot = wall.east();
        ItemStack item = new ItemStack(ladder.asItem());
        // The floor case below turns the player, so the yaw is kept here and restored in finally.
        float yaw = player.getYRot();
        try {
            level.setBlock(wall, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // Spot is cleared first so that the first placement sees no fluid and comes out dry.
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult side = new BlockHitResult(Vec3.atCenterOf(wall), Direction.EAST, wall, false);
            var dry = ladder.getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, item, side));
            assertEquals(Direction.EAST, dry.getValue(LadderBlock.FACING));
            assertFalse(dry.getValue(LadderBlock.WATERLOGGED));
            // With water at spot, the context's fluid state there is water, which is what the
            // second placement checks for WATERLOGGED.
            level.setBlock(spot, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(ladder.getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, item, side)).getValue(LadderBlock.WATERLOGGED));
            // At yaw 0 the player looks south (+Z), so a ladder facing NORTH faces back toward the
            // player.
            player.setYRot(0F);
            // A hit on the UP face places the ladder on top of the wall, where there is no side
            // face for it to face.
            BlockHitResult floor = new BlockHitResult(Vec3.atCenterOf(wall), Direction.UP, wall, false);
            assertEquals(Direction.NORTH, ladder.getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, item, floor)).getValue(LadderBlock.FACING));
        } finally {
            player.setYRot(yaw);
            level.setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
