/*
 * Chooses where progress biomes replace base biomes using a seeded cellular pattern of 384-block
 * cells. field finds the nearest cell point's hash and how far the position sits from the border
 * with the next cell; select uses that hash, the dimension and the base biome to return an index
 * into IDS, or -1. The order of IDS is shared: select's results and inDimension's ranges both
 * index into it. Results depend only on seed and coordinates.
 */
package dev.braritec.rpg.worldgen;

import java.util.List;

import net.minecraft.resources.Identifier;

/** Deterministic placement of progress biome patches over base biomes. */
public final class ProgressBiomes {
    /**
     * Indices 0 to 2 belong to the overworld, 3 and 4 to the nether, 5 and 6 to the end;
     * reordering changes what select and inDimension mean.
     */
    public static final List<String> IDS = List.of(
            "elder_oak_woods",
            "limestone_highlands",
            "reed_marshes",
            "bone_forests",
            "quartz_gardens",
            "wind_archipelagos",
            "void_embers");

    public static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", "progress_" + name);
    }

    public static boolean inDimension(String biomeId, String dimension) {
        int start;
        int end;
        switch (dimension) {
            case "minecraft:overworld" -> { start = 0; end = 3; }
            case "minecraft:the_nether" -> { start = 3; end = 5; }
            case "minecraft:the_end" -> { start = 5; end = 7; }
            default -> { return false; }
        }
        for (int i = start; i < end; i++) {
            // Compares the full namespaced string, so biomeId must carry the braritec_rpg
            // namespace and the progress_ prefix.
            if (id(IDS.get(i)).toString().equals(biomeId)) return true;
        }
        return false;
    }

    private ProgressBiomes() {
    }

    public record Field(long seed, double edge) {
    }

    /** Nearest cell point's hash and half the gap between the nearest and second-nearest points. */
    public static Field field(long seed, int x, int z) {
        // floorDiv keeps negative coordinates in the right cell: x -1 falls in cell -1, not 0.
        int cellX = Math.floorDiv(x, 384);
        int cellZ = Math.floorDiv(z, 384);
        double best = Double.POSITIVE_INFINITY;
        double second = Double.POSITIVE_INFINITY;
        long winner = 0L;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long h = mix(seed ^ ((cellX + dx) * 341873128712L)
                        ^ ((cellZ + dz) * 132897987541L) ^ 0x50726f6772657373L);
                // 384-block cells; each point lies in the middle half of its cell.
                double px = (cellX + dx + 0.25 + ((h >>> 12) & 65535L) / 131070.0) * 384.0;
                double pz = (cellZ + dz + 0.25 + ((h >>> 34) & 65535L) / 131070.0) * 384.0;
                double d = (x - px) * (x - px) + (z - pz) * (z - pz);
                if (d < best) {
                    // A new nearest point demotes the old one to second, so both distances stay
                    // current.
                    second = best;
                    best = d;
                    winner = h;
                } else if (d < second) {
                    second = d;
                }
            }
        }
        // Squared distances are rooted before subtracting: a nearest point 100 blocks away and a
        // second one 130 away give an edge of 15.
        return new Field(winner, (Math.sqrt(second) - Math.sqrt(best)) * 0.5);
    }

    public static int select(String base, String dimension, int x, int y, int z, long seed) {
        Field field = field(seed, x, z);
        // Positions within 12 of a cell border get no patch, which leaves a gap between
        // neighbouring cells.
        if (field.edge() < 12.0) return -1;
        // floorMod keeps kind in 0 to 7 even for a negative hash; kind below 3 selects 3 of 8
        // cells, below 4 half, and each end case one eighth.
        int kind = Math.floorMod(field.seed(), 8);
        if (dimension.equals("minecraft:overworld") && y >= 48) {
            if (kind < 3 && (base.equals("minecraft:forest")
                    || base.equals("minecraft:old_growth_birch_forest")
                    || base.equals("braritec_rpg:wishing_forest"))) return 0;
            if (kind < 3 && (base.equals("minecraft:stony_peaks")
                    || base.equals("minecraft:windswept_hills")
                    || base.equals("minecraft:windswept_gravelly_hills"))) return 1;
            if (kind < 4 && (base.equals("minecraft:swamp")
                    || base.equals("minecraft:mangrove_swamp"))) return 2;
        }
        if (dimension.equals("minecraft:the_nether")) {
            if (kind < 3 && base.equals("minecraft:soul_sand_valley")) return 3;
            if (kind < 3 && base.equals("minecraft:nether_wastes")) return 4;
        }
        if (dimension.equals("minecraft:the_end")
                && Math.max(Math.abs((long) x), Math.abs((long) z)) >= 1024) {
            if (kind == 2 && (base.equals("minecraft:end_highlands")
                    || base.equals("minecraft:end_midlands"))) return 5;
            if (kind == 3 && (base.equals("minecraft:end_highlands")
                    || base.equals("minecraft:end_midlands"))) return 6;
        }
        return -1;
    }

    /** SplitMix64 finalizer: constant output on every JVM and operating system. */
    public static long mix(long n) {
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return n ^ (n >>> 31);
    }
}
