/*
 * Names four living biomes, builds their identifiers and decides which one, if any, replaces a
 * base biome at a position. select samples a seeded field at x and z, rejects points where its
 * edge value is low, reduces the field seed to a choice from 0 to 6, then matches dimension,
 * height and base biome; inDimension follows the same index split.
 */
package dev.braritec.rpg.worldgen;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class LivingBiomes {
    public static final List<String> IDS = List.of(
            "nacre_coast",
            "thermal_basins",
            "suspended_vaults",
            "hollow_horizon_islands");

    private LivingBiomes() {
    }

    public static Identifier id(String name) {
        // For example, id("nacre_coast") yields braritec_rpg:living_nacre_coast.
        return Identifier.fromNamespaceAndPath("braritec_rpg", "living_" + name);
    }

    public static boolean inDimension(int index, String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> index < 2;
            case "minecraft:the_nether" -> index == 2;
            case "minecraft:the_end" -> index == 3;
            default -> false;
        };
    }

    // Returns the index into IDS of the living biome replacing the base biome here, or -1 for none.
    public static int select(String base, String dimension, int x, int y, int z, long seed) {
        ProgressBiomes.Field f = ProgressBiomes.field(seed ^ 0x4c6976696e67574fL, x, z);
        if (f.edge() < 16.0D) return -1;
        // floorMod keeps the choice in 0..6 even for a negative field seed, so -3 gives 4; choices
        // 3 and 6 never match any branch.
        int choice = Math.floorMod(f.seed(), 7);
        if (dimension.equals("minecraft:overworld") && y >= 48) {
            if (choice < 3 && (base.equals("minecraft:beach") || base.equals("minecraft:stony_shore"))) return 0;
            if (choice == 4 && (base.equals("minecraft:meadow") || base.equals("minecraft:plains") || base.equals("minecraft:sunflower_plains"))) return 1;
        }
        if (dimension.equals("minecraft:the_nether") && choice < 2 && (base.equals("minecraft:basalt_deltas") || base.equals("minecraft:nether_wastes"))) return 2;
        // The long casts keep Math.abs from overflowing on Integer.MIN_VALUE, and the point must
        // be at least 1024 blocks out on x or z.
        if (dimension.equals("minecraft:the_end") && Math.max(Math.abs((long) x), Math.abs((long) z)) >= 1_024L && choice == 5 && (base.equals("minecraft:end_highlands") || base.equals("minecraft:end_midlands"))) return 3;
        return -1;
    }
}
