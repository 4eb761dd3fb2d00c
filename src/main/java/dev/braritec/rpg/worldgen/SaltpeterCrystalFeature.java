/*
 * Scatters up to six saltpeter crystal blocks into air gaps around the origin. Each crystal is
 * attached to a sturdy face of a randomly chosen neighbouring block and points away from it.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.mineral.FantasyMineralContent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class SaltpeterCrystalFeature implements Feature {
    /**
     * A unit codec, because the feature takes no configuration.
     */
    public static final MapCodec<SaltpeterCrystalFeature> CODEC =
            MapCodec.unit(SaltpeterCrystalFeature::new);

    @Override
    public MapCodec<SaltpeterCrystalFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int placed = 0;

        // At most 28 tries, stopping early once six crystals are placed, so the count always ends
        // between 0 and 6.
        for (int attempt = 0; attempt < 28 && placed < 6; attempt++) {
            // The offsets nextInt(13)-6 and nextInt(9)-4 give -6..6 horizontally and -4..4
            // vertically, a 13×9×13 box around the origin.
            BlockPos pos = origin.offset(
                    random.nextInt(13) - 6,
                    random.nextInt(9) - 4,
                    random.nextInt(13) - 6);
            if (!level.getBlockState(pos).isAir()) {
                continue;
            }

            // Any of the six directions may be picked. If DOWN is chosen, the support is the block
            // below and the crystal faces UP.
            Direction supportDirection = Direction.values()[random.nextInt(Direction.values().length)];
            BlockPos support = pos.relative(supportDirection);
            BlockState supportState = level.getBlockState(support);
            // The face tested is the one that touches the air block, which is the support's side
            // opposite the chosen direction.
            if (!supportState.isFaceSturdy(level, support, supportDirection.getOpposite())) {
                continue;
            }

            BlockState crystal = FantasyMineralContent.SALTPETER_CRYSTAL.defaultBlockState()
                    .setValue(AmethystClusterBlock.FACING, supportDirection.getOpposite())
                    .setValue(AmethystClusterBlock.WATERLOGGED, false);
            // UPDATE_CLIENTS sends the change to clients without neighbour updates, and only a successful
            // write is counted.
            if (level.setBlock(pos, crystal, Block.UPDATE_CLIENTS)) {
                placed++;
            }
        }

        return placed > 0;
    }
}
