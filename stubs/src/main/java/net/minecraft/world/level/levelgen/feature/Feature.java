// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.Feature: a world-generation feature that places blocks.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public interface Feature {
    MapCodec<? extends Feature> codec();

    /**
     * The game passes these, with the config, in one FeaturePlaceContext.
     */
    boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);

    default void setBlock(WorldGenLevel level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }
}
