/*
 * Splits the End into Voronoi cells of 24 by 24 chunks. Each cell holds one site, jittered by a
 * hash of the seed and the cell coordinates, and gets an ecosystem from a further hash of the
 * winning site. sample works in block coordinates and reports the ecosystem, the site hash, the
 * site position in blocks and a border distance. select samples the centre block of a chunk.
 */
package dev.braritec.rpg.endgame;

import net.minecraft.world.level.ChunkPos;

/** Deterministic End ecosystem regions derived from a seeded Voronoi field. */
public final class EndRegionField {
    public static final int VERSION = 2;
    public static final int CELL_CHUNKS = 24;
    private static final EndEcosystem[] TYPES = EndEcosystem.values();

    private EndRegionField() {
    }

    public static EndEcosystem select(long worldSeed, ChunkPos pos) {
        return sample(worldSeed, pos.x() * 16.0 + 8, pos.z() * 16.0 + 8).ecosystem();
    }

    public static Sample sample(long seed, double x, double z) {
        double fx = x / 16.0;
        double fz = z / 16.0;
        // Example: x = 400 and z = -10 give fx = 25 and fz = -0.625, so the cell is (1, -1); floor
        // keeps negative coordinates in the correct cell.
        int cx = (int) Math.floor(fx / CELL_CHUNKS);
        int cz = (int) Math.floor(fz / CELL_CHUNKS);
        double nearest = Double.POSITIVE_INFINITY;
        double second = Double.POSITIVE_INFINITY;
        double px = 0;
        double pz = 0;
        long winner = 0;
        for (int ox = -1; ox <= 1; ++ox) for (int oz = -1; oz <= 1; ++oz) {
            long sx = (long) cx + ox;
            long sz = (long) cz + oz;
            long h = mix(seed ^ sx * 0x9e3779b97f4a7c15L ^ sz * 0xc2b2ae3d27d4eb4fL);
            // Sixteen hash bits divided by 131070 fall in [0, 0.5), so each site lies between a
            // quarter and three quarters of the way across its cell, which keeps the nearest site
            // within the 3 by 3 neighbourhood searched here.
            double jx = ((h >>> 11) & 0xffffL) / 131070.0;
            double jz = ((h >>> 32) & 0xffffL) / 131070.0;
            double candidateX = (sx + .25 + jx) * CELL_CHUNKS;
            double candidateZ = (sz + .25 + jz) * CELL_CHUNKS;
            double d = Math.pow(fx - candidateX, 2) + Math.pow(fz - candidateZ, 2);
            if (d < nearest) {
                second = nearest;
                nearest = d;
                winner = h;
                px = candidateX * 16.0;
                pz = candidateZ * 16.0;
            } else if (d < second) {
                second = d;
            }
        }
        var type = TYPES[Math.floorMod((int) mix(winner + 5725610480329125476L), TYPES.length)];
        // The border distance is half the gap between the distances to the nearest and
        // second-nearest sites, converted from chunks to blocks (16 / 2 = 8).
        return new Sample(type, winner, px, pz, (Math.sqrt(second) - Math.sqrt(nearest)) * 8.0);
    }

    public record Sample(
            EndEcosystem ecosystem,
            long regionSeed,
            double centerX,
            double centerZ,
            double borderDistance) {
    }

    private static long mix(long v) {
        v = (v ^ (v >>> 30)) * 0xbf58476d1ce4e5b9L;
        v = (v ^ (v >>> 27)) * 0x94d049bb133111ebL;
        return v ^ (v >>> 31);
    }
}
