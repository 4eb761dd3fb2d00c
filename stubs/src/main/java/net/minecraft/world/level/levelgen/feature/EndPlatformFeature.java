// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.EndPlatformFeature: the obsidian platform of the End.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lays a 5 by 5 obsidian floor just below the centre and air in the three layers above, skipping
 * blocks already right.
 */
public class EndPlatformFeature {
    public static void createEndPlatform(ServerLevelAccessor level, BlockPos center, boolean breakBlocks) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy < 3; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState state = dy == -1 ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState();
                    if (level.getBlockState(pos).is(state.getBlock())) continue;
                    if (breakBlocks) level.destroyBlock(pos, true, null);
                    level.setBlock(pos, state, Block.UPDATE_ALL);
                }
            }
        }
    }
}
