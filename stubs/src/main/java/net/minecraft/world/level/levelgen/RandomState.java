// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: the seeded noise of a world (plain value noise for the climate sampler).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    public long seed() {
        return seed;
    }

    /** The climate at a quart position: temperature, humidity, continentalness, erosion and weirdness each a smooth noise over the seed. */
    public Climate.Sampler sampler() {
        return (x, y, z) -> Climate.target((float) noise(x, z, 0, 96), (float) noise(x, z, 1, 96), (float) noise(x, z, 2, 128),
                (float) noise(x, z, 3, 64), 0.0F, (float) noise(x, z, 4, 48));
    }

    /** Value noise in [-1, 1]: a seeded value at each corner of a grid of the given cell size, blended smoothly between them. */
    public double noise(int x, int z, int channel, int cell) {
        int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
        double fx = smooth((x - cx * (double) cell) / cell), fz = smooth((z - cz * (double) cell) / cell);
        double a = corner(cx, cz, channel), b = corner(cx + 1, cz, channel), c = corner(cx, cz + 1, channel), d = corner(cx + 1, cz + 1, channel);
        return (a + (b - a) * fx) + ((c + (d - c) * fx) - (a + (b - a) * fx)) * fz;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private double corner(int x, int z, int channel) {
        long h = seed * 6364136223846793005L + x * 341873128712L + z * 132897987541L + channel * 2654435761L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        return ((h >>> 11) * 0x1.0p-53) * 2 - 1;
    }
}
