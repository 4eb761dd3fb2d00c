/*
 * Places a small meteorite one block above the origin, which is taken as the surface. place first
 * rejects a spot near the world's height limits, a spot not resting on a block accepted by
 * naturalGround, and a spot whose surrounding 7 by 5 by 7 box holds a block entity, a fluid, or a
 * block that is not air, ground or tree-replaceable. Nothing is written until every check passes;
 * then the shell blob is filled, the core is set at its center, and a ring at surface height is
 * cleared to air.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.mineral.FantasyMineralContent;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.Feature;

/** A small meteorite: a deepslate and obsidian blob around one meteorite core, with a cleared rim. */
public final class MeteoriteFeature implements Feature {
    public static final MapCodec<MeteoriteFeature> CODEC = MapCodec.unit(MeteoriteFeature::new);

    @Override
    public MapCodec<MeteoriteFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        BlockPos surface = origin;
        if (surface.getY() <= level.getMinY() + 3 || surface.getY() >= level.getMaxY() - 5) {
            return false;
        }
        // Checked on its own because the box scan below also accepts air and tree-replaceable
        // blocks, while the support must be real ground.
        BlockState support = level.getBlockState(surface.below());
        if (!naturalGround(support)) {
            return false;
        }
        for (BlockPos touched : BlockPos.betweenClosed(surface.offset(-3, -1, -3), surface.offset(3, 3, 3))) {
            BlockState state = level.getBlockState(touched);
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) {
                return false;
            }
            if (!state.isAir() && !naturalGround(state) && !state.is(BlockTags.REPLACEABLE_BY_TREES)) {
                return false;
            }
        }

        // On end stone every shell block is obsidian; elsewhere random.nextInt(4) != 0 picks
        // deepslate about three times in four.
        boolean end = support.is(Blocks.END_STONE);
        BlockPos center = surface.above();
        // Slightly flattened ellipsoid: vertical offsets weigh 1.35 times as much.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Example: dx 1, dz 1, dy 1 gives 3.35 and is filled, while dx 2, dz 0, dy 1
                    // gives 5.35 and is skipped.
                    double distance = dx * dx + dz * dz + dy * dy * 1.35;
                    if (distance > 5.2) {
                        continue;
                    }
                    BlockPos pos = center.offset(dx, dy, dz);
                    BlockState shell = !end && random.nextInt(4) != 0
                            ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState();
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbours.
                    level.setBlock(pos, shell, Block.UPDATE_CLIENTS);
                }
            }
        }
        // Runs after the shell loop, which also fills center, so the core replaces that shell
        // block.
        level.setBlock(center, FantasyMineralContent.METEORITE_CORE.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                int distance = dx * dx + dz * dz;
                // Keeps squared distances 7 to 12: dx 2, dz 2 (8) and dx 3, dz 0 (9) are cleared,
                // dx 3, dz 2 (13) is not; the shell's lowest layer only reaches 3.85, so the ring
                // never cuts into it.
                if (distance < 7 || distance > 12) {
                    continue;
                }
                BlockPos rim = surface.offset(dx, 0, dz);
                if (!level.getBlockState(rim).isAir()) {
                    level.setBlock(rim, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
        return true;
    }

    private static boolean naturalGround(BlockState state) {
        return state.is(Blocks.END_STONE) || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE)
                || state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.SAND) || state.is(Blocks.GRAVEL);
    }
}
