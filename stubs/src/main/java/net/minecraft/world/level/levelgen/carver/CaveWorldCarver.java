// Stand-in for Minecraft's net.minecraft.world.level.levelgen.carver.CaveWorldCarver: the plain cave carver (winding tunnels of air cut through the base stone).
package net.minecraft.world.level.levelgen.carver;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class CaveWorldCarver {
    /** The carver's id in a biome's carvers. */
    public static final String ID = "minecraft:cave";
    /** The chance that a chunk starts a cave (the cave carver's probability). */
    public static final float PROBABILITY = 0.15F;
    /** How many chunks around a chunk may start a cave that reaches into it. */
    public static final int RANGE = 4;

    private CaveWorldCarver() {
    }

    /**
     * The cave a chunk starts, drawn from the given random, cut where it passes through the chunk being carved: one to three
     * tunnels, each from a point of the start chunk between eight blocks over the bottom and eight under sea level, 40 to 79 steps
     * of a block, turning a little at each step, as wide as 1.5 to 3.5 blocks around its middle line (flatter than wide). Only base
     * stone is cut, so the surface's grass, dirt and sand, water and the bedrock stay.
     */
    public static void carve(ChunkAccess chunk, ChunkPos start, RandomSource random, int seaLevel) {
        for (int tunnels = 1 + random.nextInt(3); tunnels > 0; tunnels--) tunnel(chunk, start, random, seaLevel);
    }

    private static void tunnel(ChunkAccess chunk, ChunkPos start, RandomSource random, int seaLevel) {
        int minY = chunk.getMinY();
        double x = start.getMinBlockX() + random.nextInt(16), z = start.getMinBlockZ() + random.nextInt(16);
        double y = minY + 8 + random.nextInt(Math.max(1, seaLevel - 8 - (minY + 8)));
        float yaw = random.nextFloat() * Mth.TWO_PI, pitch = (random.nextFloat() - 0.5F) * 0.5F;
        float width = 1.5F + random.nextFloat() * 2.0F;
        int length = 40 + random.nextInt(40);
        ChunkPos pos = chunk.getPos();
        for (int step = 0; step < length; step++) {
            x += Math.cos(yaw) * Math.cos(pitch);
            z += Math.sin(yaw) * Math.cos(pitch);
            y += Math.sin(pitch);
            yaw += (random.nextFloat() - 0.5F) * 0.5F;
            pitch = pitch * 0.7F + (random.nextFloat() - 0.5F) * 0.3F;
            double radius = width * (0.75 + 0.25 * Math.sin(Math.PI * step / length));
            double height = radius * 0.7;
            if (x + radius < pos.getMinBlockX() || x - radius > pos.getMaxBlockX() || z + radius < pos.getMinBlockZ() || z - radius > pos.getMaxBlockZ()) continue;
            for (int bx = Math.max(pos.getMinBlockX(), Mth.floor(x - radius)); bx <= Math.min(pos.getMaxBlockX(), Mth.floor(x + radius)); bx++) {
                for (int bz = Math.max(pos.getMinBlockZ(), Mth.floor(z - radius)); bz <= Math.min(pos.getMaxBlockZ(), Mth.floor(z + radius)); bz++) {
                    for (int by = Math.max(minY + 1, Mth.floor(y - height)); by <= Mth.floor(y + height); by++) {
                        double fx = (bx + 0.5 - x) / radius, fy = (by + 0.5 - y) / height, fz = (bz + 0.5 - z) / radius;
                        if (fx * fx + fy * fy + fz * fz >= 1.0) continue;
                        BlockPos at = new BlockPos(bx, by, bz);
                        if (chunk.getBlockState(at).is(BlockTags.BASE_STONE_OVERWORLD)) chunk.setBlockState(at, Blocks.AIR.defaultBlockState(), 0);
                    }
                }
            }
        }
    }
}
