/*
 * Builds a 5×5 shrine on flat, dirt-tagged ground inside the origin's chunk: a stone brick floor,
 * four corner wall pillars, a campfire, a cartography table and two lanterns. All 25 columns are
 * checked first, and the site is rejected before any block is written if a column fails.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class WayfarerShrineFeature implements Feature {
    /**
     * A radius of 2 gives a 5×5 footprint of -2..2 around the centre.
     */
    private static final int RADIUS = 2;
    public static final MapCodec<WayfarerShrineFeature> CODEC = MapCodec.unit(WayfarerShrineFeature::new);

    @Override
    public MapCodec<WayfarerShrineFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Clearing the low four bits rounds down to the chunk's minimum coordinate, including for
        // negative values; for example, -5 & ~15 gives -16.
        int chunkMinX = origin.getX() & ~15;
        int chunkMinZ = origin.getZ() & ~15;
        // Clamping to chunkMin+3..chunkMin+12 keeps the footprint inside chunkMin+1..chunkMin+14.
        // For example, X 33 has chunkMinX 32 and becomes centre 35, so the footprint spans 33..37.
        int centerX = Math.clamp(origin.getX(), chunkMinX + RADIUS + 1, chunkMinX + 15 - RADIUS - 1);
        int centerZ = Math.clamp(origin.getZ(), chunkMinZ + RADIUS + 1, chunkMinZ + 15 - RADIUS - 1);
        int minSurface = Integer.MAX_VALUE;
        int maxSurface = Integer.MIN_VALUE;

        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                // WORLD_SURFACE_WG gives the first Y above the top block, so surface - 1 is the
                // ground block.
                int surface = level.getHeight(
                        Heightmap.Types.WORLD_SURFACE_WG, centerX + dx, centerZ + dz);
                BlockPos groundPos = new BlockPos(centerX + dx, surface - 1, centerZ + dz);
                BlockState ground = level.getBlockState(groundPos);
                // Every column must have dirt-tagged ground with no fluid in it; one failing
                // column rejects the whole shrine.
                if (!ground.is(BlockTags.DIRT) || !ground.getFluidState().isEmpty()) {
                    return false;
                }
                // The four blocks above the ground, surface..surface+3, must be air or
                // replaceable, which leaves room for the pillars and the lanterns at base+2.
                for (int dy = 0; dy <= 3; dy++) {
                    BlockState clearance = level.getBlockState(groundPos.above(1 + dy));
                    if (!clearance.isAir() && !clearance.canBeReplaced()) {
                        return false;
                    }
                }
                minSurface = Math.min(minSurface, surface);
                maxSurface = Math.max(maxSurface, surface);
            }
        }
        // Surfaces may differ by at most one block; for example, 64 and 65 pass, but 64 and 66
        // fail.
        if (maxSurface - minSurface > 1) {
            return false;
        }

        // The base is the highest surface, so the floor at baseY-1 replaces the top block of the
        // higher columns and fills the air above the lower ones.
        int baseY = maxSurface;
        BlockPos center = new BlockPos(centerX, baseY, centerZ);
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                BlockPos floor = center.offset(dx, -1, dz);
                setBlock(level, floor, floorState(random));
                // Any air left under a floor block is filled with cobblestone so the floor does
                // not float.
                if (level.getBlockState(floor.below()).isAir()) {
                    setBlock(level, floor.below(), Blocks.COBBLESTONE.defaultBlockState());
                }
            }
        }

        // The diagonal corners -x-z and +x+z get two-block pillars that carry the lanterns at
        // base+2; the other two corners get one-block pillars.
        placePillar(level, center.offset(-RADIUS, 0, -RADIUS), 2);
        placePillar(level, center.offset(RADIUS, 0, -RADIUS), 1);
        placePillar(level, center.offset(-RADIUS, 0, RADIUS), 1);
        placePillar(level, center.offset(RADIUS, 0, RADIUS), 2);
        setBlock(level, center, Blocks.CAMPFIRE.defaultBlockState());
        // The table sits at (1,0,1), between the campfire and the +x+z pillar.
        setBlock(level, center.offset(1, 0, 1), Blocks.CARTOGRAPHY_TABLE.defaultBlockState());
        setBlock(level, center.offset(-RADIUS, 2, -RADIUS), Blocks.LANTERN.defaultBlockState());
        setBlock(level, center.offset(RADIUS, 2, RADIUS), Blocks.LANTERN.defaultBlockState());
        return true;
    }

    private static BlockState floorState(RandomSource random) {
        // nextInt(5) gives mossy bricks at 1/5, cracked bricks at 1/5 and plain stone bricks at
        // 3/5.
        return switch (random.nextInt(5)) {
            case 0 -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case 1 -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            default -> Blocks.STONE_BRICKS.defaultBlockState();
        };
    }

    /**
     * The top block of each pillar is a mossy cobblestone wall and the blocks below it are plain
     * walls, so a height of 1 gives a single mossy wall.
     */
    private void placePillar(WorldGenLevel level, BlockPos base, int height) {
        for (int dy = 0; dy < height; dy++) {
            setBlock(level, base.above(dy), dy == height - 1
                    ? Blocks.MOSSY_COBBLESTONE_WALL.defaultBlockState()
                    : Blocks.COBBLESTONE_WALL.defaultBlockState());
        }
    }
}
