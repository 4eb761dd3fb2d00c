/*
 * Picks, from a per-region hash, whether a chunk swaps some vanilla biomes for linked ones, then
 * rewrites the chunk's noise biomes and decorates its blocks. cell hashes a 256-block region and
 * select maps a vanilla biome, dimension and height to a linked biome name. apply runs before
 * terrain, rebuilds the biome palette quart by quart and, unless structures are present, calls
 * decorate. finishCaves repeats the overworld decoration for selected chunks later in generation.
 * name strips the "linked_" prefix, so decorate and LinkedSites compare bare names such as
 * "spore_groves".
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.endgame.EndEcosystem;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** Sustituye biomas vanilla por biomas enlazados y decora los chunks recién generados. */
public final class LinkedTerrain {
    /**
     * floorDiv groups coordinates into 256-block regions, with negatives rounding down: x from
     * -256 to -1 all give -1, so every chunk in a region shares one value.
     */
    public static long cell(long seed, int x, int z) {
        long n = seed ^ Math.floorDiv(x, 256) * 341873128712L ^ Math.floorDiv(z, 256) * 132897987541L;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return n ^ (n >>> 31);
    }

    /**
     * choice is cell mod 12, so "< 4" picks a third of regions and "< 2" a sixth. Example: choice
     * 3 turns lush caves at y 0 into deep_root_gardens but leaves dripstone caves alone. The
     * overworld band is open at both ends, -64 < y < 48.
     */
    public static String select(String original, String dimension, int y, long cell) {
        int choice = Math.floorMod(cell, 12);
        if (dimension.equals("minecraft:overworld") && y < 48 && y > -64) {
            if (original.equals("minecraft:sulfur_caves") && choice < 4) return "cinnabar_galleries";
            if (original.equals("minecraft:lush_caves") && choice < 4) return "deep_root_gardens";
            if (original.equals("minecraft:dripstone_caves") && choice < 2) return "geode_cathedrals";
        }
        if (dimension.equals("minecraft:the_nether")) {
            if (original.equals("minecraft:basalt_deltas") && choice < 4) return "slag_canyons";
            if ((original.equals("minecraft:warped_forest") || original.equals("minecraft:crimson_forest")) && choice < 3)
                return "spore_groves";
        }
        if (dimension.equals("minecraft:the_end") && (original.equals("minecraft:end_highlands") || original.startsWith("braritec_rpg:ecos_"))) {
            if (choice == 0) return "firmament_lagoons";
            if (choice == 1) return "glass_wastes";
        }
        return null;
    }

    public static ChunkAccess apply(ChunkAccess c, WorldGenRegion r) {
        // Only chunks whose persisted status is still before TERRAIN are rewritten; later chunks
        // come back untouched.
        if (c.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)) return c;
        String dim = r.getLevel().dimension().identifier().toString();
        if (!Set.of("minecraft:overworld", "minecraft:the_nether", "minecraft:the_end").contains(dim)) return c;
        if (dim.equals("minecraft:the_end")) {
            if (!EndEcosystem.isOuterEnd(c.getPos())) return c;
        }
        // Gate per chunk from its corner's cell: the End keeps choices 0 and 1 only, matching
        // select's End cases, and other dimensions keep 0 to 3.
        int choice = Math.floorMod(cell(r.getSeed(), c.getPos().getMinBlockX(), c.getPos().getMinBlockZ()), 12);
        if (choice >= (dim.equals("minecraft:the_end") ? 2 : 4)) return c;
        var cp = c.getPos(); HashMap<BlockPos, Holder<Biome>> palette = new HashMap<>();
        Registry<Biome> lookup = r.registryAccess().lookupOrThrow(Registries.BIOME); boolean changed = false;
        // Loops over biome quarts (4x4x4 blocks), so the block coordinates passed to select are
        // the quart coordinates times four.
        for (int x = cp.getMinBlockX() >> 2; x <= cp.getMaxBlockX() >> 2; x++) for (int z = cp.getMinBlockZ() >> 2; z <= cp.getMaxBlockZ() >> 2; z++)
            for (int y = c.getMinY() >> 2; y <= c.getMaxY() >> 2; y++) {
            // An unkeyed holder yields "", which matches no case in select and so keeps the old
            // biome.
            Holder<Biome> old = c.getNoiseBiome(x, y, z); String key = old.unwrapKey().map(k -> k.identifier().toString()).orElse("");
            String selected = select(key, dim, y * 4, cell(r.getSeed(), x * 4, z * 4));
            // getOrThrow means every name select can return must exist as a linked biome in the
            // registry.
            Holder<Biome> next = selected == null ? old : lookup.getOrThrow(ResourceKey.create(Registries.BIOME, LinkedCatalog.id(selected)));
            palette.put(new BlockPos(x, y, z), next);
            // A chunk already holding a linked biome counts as changed even when nothing new is
            // selected, so it is still decorated.
            changed |= selected != null || key.startsWith("braritec_rpg:linked_");
        }
        if (!changed) return c;
        // The palette is keyed by quart coordinates, the same ones fillBiomesFromNoise passes to
        // the resolver.
        c.fillBiomesFromNoise((x, y, z) -> palette.get(new BlockPos(x, y, z)));
        if (!hasStructures(c)) decorate(c, r, dim);
        c.markUnsaved();
        return c;
    }

    /**
     * True when the chunk holds any valid structure start or any non-empty reference set;
     * decoration and sites both skip such chunks.
     */
    public static boolean hasStructures(ChunkAccess c) {
        return c.getAllStarts().values().stream().anyMatch(s -> s.isValid())
                || c.getAllReferences().values().stream().anyMatch(s -> !s.isEmpty());
    }

    /** Decorates overworld cave chunks whose cell was selected, unless they hold structures. */
    public static void finishCaves(ChunkAccess c, WorldGenRegion r) {
        // Uses the same chunk gate as apply with the overworld limit of 4; decorate itself then
        // skips blocks outside linked biomes.
        if (r.getLevel().dimension() == net.minecraft.world.level.Level.OVERWORLD && !hasStructures(c)
                && Math.floorMod(cell(r.getSeed(), c.getPos().getMinBlockX(), c.getPos().getMinBlockZ()), 12) < 4)
            decorate(c, r, "minecraft:overworld");
    }

    /**
     * Block ids that count as ground; the cave pass only replaces or decorates these.
     */
    private static final Set<String> GROUNDS = Set.of("minecraft:stone", "minecraft:deepslate", "minecraft:andesite",
            "minecraft:diorite", "minecraft:granite", "minecraft:tuff", "minecraft:moss_block", "minecraft:clay",
            "minecraft:dirt", "minecraft:rooted_dirt", "minecraft:grass_block", "minecraft:netherrack",
            "minecraft:basalt", "minecraft:blackstone", "minecraft:end_stone", "braritec_rpg:linked_deep_root_soil",
            "braritec_rpg:linked_cinnabar_strata", "braritec_rpg:linked_phase_glass",
            "braritec_rpg:linked_slag_stone", "braritec_rpg:linked_spore_substrate");
    private static boolean ground(BlockState s) { return GROUNDS.contains(BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString()); }
    /**
     * Edits the chunk directly with flag 0 and re-primes every heightmap at the end so they match
     * the new blocks.
     */
    private static void decorate(ChunkAccess c, WorldGenRegion r, String dim) {
        var cp = c.getPos();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            int bx = cp.getMinBlockX() + x, bz = cp.getMinBlockZ() + z;
            if (dim.equals("minecraft:the_end")) {
                int y = c.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE_WG, x, z);
                BlockPos q = new BlockPos(bx, y, bz); String biome = name(c, q);
                // Solo se procesa la superficie de los biomas enlazados con suelo macizo debajo.
                if (!LinkedCatalog.BIOMES.contains(biome) || y < 44) continue;
                // Needs the surface block and the six below it to be non-air before anything is
                // placed.
                boolean deep = true; for (int d = 0; d < 7; d++) deep &= !c.getBlockState(q.below(d)).isAir();
                if (!deep) continue;
                if (biome.equals("firmament_lagoons")) {
                    c.setBlockState(q, LinkedCatalog.block("firmament_limestone").defaultBlockState(), 0);
                    // Tiles the surface into 32-block squares and puts an oval pool in each, with
                    // radii 10.5 by 9.5 around 15.5 and a sine wobble of up to 0.12 on the edge.
                    // Example: lx 15, lz 16 gives about 0.005, inside; lx 0 gives about 2.18,
                    // outside.
                    int lx = Math.floorMod(bx, 32), lz = Math.floorMod(bz, 32);
                    double oval = Math.pow((lx - 15.5) / 10.5, 2) + Math.pow((lz - 15.5) / 9.5, 2);
                    if (oval < 1 + .12 * Math.sin(bx * .21 + bz * .17)) {
                        // The pool is three blocks of water starting at the surface, floored with
                        // limestone; this overwrites the limestone just set at q.
                        for (int d = 0; d < 3; d++) c.setBlockState(q.below(d), net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), 0);
                        c.setBlockState(q.below(3), LinkedCatalog.block("firmament_limestone").defaultBlockState(), 0);
                    } else if (Math.floorMod(detail(r.getSeed(), bx, y, bz), 29) == 0 && c.getBlockState(q.above()).isAir())
                        plant(c, q.above(), "chorus_sapling");
                    else if (Math.floorMod(detail(r.getSeed(), bx, y, bz), 13) == 0 && c.getBlockState(q.above()).isAir())
                        plant(c, q.above(), "chorus_bulb");
                } else { // glass_wastes: superficie de vidrio de fase.
                    c.setBlockState(q, LinkedCatalog.block("phase_glass").defaultBlockState(), 0);
                    if (Math.floorMod(detail(r.getSeed(), bx, y, bz), 29) == 0 && c.getBlockState(q.above()).isAir())
                        plant(c, q.above(), "ash_sapling");
                }
                continue;
            }
            // The overworld scan covers -63 to 47, matching the band select uses; other dimensions
            // scan 12 to 109.
            for (int y = dim.equals("minecraft:overworld") ? -63 : 12; y < (dim.equals("minecraft:overworld") ? 48 : 110); y++) {
                BlockPos q = new BlockPos(bx, y, bz); BlockState ground = c.getBlockState(q);
                if (!ground.isSolidRender() || !ground(ground)) continue;
                String biome = name(c, q);
                if (!LinkedCatalog.BIOMES.contains(biome)) continue;
                // Vetas de granito cada 12 Y en las paredes expuestas de las galerías de cinabrio.
                if (biome.equals("cinnabar_galleries") && Math.floorMod(y, 12) < 2 && x > 0 && x < 15 && z > 0 && z < 15
                        && (c.getBlockState(q.east()).isAir() || c.getBlockState(q.west()).isAir()
                        || c.getBlockState(q.north()).isAir() || c.getBlockState(q.south()).isAir()))
                    c.setBlockState(q, net.minecraft.world.level.block.Blocks.GRANITE.defaultBlockState(), 0);
                // Hanging roots hang under about one ground block in 43, and only where two air
                // blocks lie below.
                if (biome.equals("deep_root_gardens") && Math.floorMod(detail(r.getSeed(), bx, y, bz), 43) == 0
                        && c.getBlockState(q.below()).isAir() && c.getBlockState(q.below(2)).isAir())
                    c.setBlockState(q.below(), net.minecraft.world.level.block.Blocks.HANGING_ROOTS.defaultBlockState(), 0);
                // clear means two open, fluid-free blocks above; aquatic means two water blocks
                // above. Ground with neither is left as it is.
                boolean clear = c.getBlockState(q.above()).canBeReplaced() && c.getBlockState(q.above()).getFluidState().isEmpty()
                        && c.getBlockState(q.above(2)).canBeReplaced() && c.getBlockState(q.above(2)).getFluidState().isEmpty();
                boolean aquatic = c.getBlockState(q.above()).is(net.minecraft.world.level.block.Blocks.WATER)
                        && c.getBlockState(q.above(2)).is(net.minecraft.world.level.block.Blocks.WATER);
                if (!clear && !aquatic) continue;
                String material = switch (biome) { case "cinnabar_galleries" -> "cinnabar_strata";
                    case "slag_canyons" -> "slag_stone"; case "spore_groves" -> "spore_substrate";
                    case "deep_root_gardens" -> "deep_root_soil"; case "geode_cathedrals" -> "phase_glass"; default -> null; };
                if (material == null) continue;
                // This replaces q even after a granite vein, so granite only survives on walls
                // whose top is covered.
                c.setBlockState(q, LinkedCatalog.block(material).defaultBlockState(), 0);
                // Only in the open, one in 47 spots gets a calcite column of height 2 to 4 from
                // the upper hash bits, needing h+1 air above. Example h 3: calcite at +1 to +3,
                // cluster at +4.
                if (clear && biome.equals("geode_cathedrals") && Math.floorMod(detail(r.getSeed(), bx, y, bz), 47) == 0) {
                    // Columna de calcita coronada por un racimo de amatista.
                    int h = 2 + Math.floorMod(detail(r.getSeed(), bx, y, bz) >>> 12, 3); boolean room = true;
                    for (int dy = 1; dy <= h + 1; dy++) room &= c.getBlockState(q.above(dy)).isAir();
                    if (room) {
                        for (int dy = 1; dy <= h; dy++)
                            c.setBlockState(q.above(dy), net.minecraft.world.level.block.Blocks.CALCITE.defaultBlockState(), 0);
                        c.setBlockState(q.above(h + 1), net.minecraft.world.level.block.Blocks.AMETHYST_CLUSTER.defaultBlockState()
                                .setValue(net.minecraft.world.level.block.AmethystClusterBlock.FACING, net.minecraft.core.Direction.UP), 0);
                    }
                } else if (clear && !dev.braritec.rpg.worldgen.LandscapeRhythm.passage(r.getSeed(), bx, bz)
                        && dev.braritec.rpg.worldgen.LandscapeRhythm.density(r.getSeed(), bx, bz) > .05
                        && Math.floorMod(detail(r.getSeed(), bx, y, bz), 7) == 0)
                    plant(c, q.above(), biome.equals("deep_root_gardens") ? "root_fern" : biome.equals("spore_groves") ? "heat_mushroom"
                            : biome.equals("geode_cathedrals") ? "cave_moss" : "spore_flower");
            }
        }
        // Heightmaps are primed once after all columns, not after each edit.
        Heightmap.primeHeightmaps(c, EnumSet.allOf(Heightmap.Types.class));
    }

    /**
     * Unlike cell, this hash is per block and includes y, so neighbouring blocks roll
     * independently.
     */
    private static long detail(long seed, int x, int y, int z) {
        long n = seed ^ x * 341873128712L ^ z * 132897987541L ^ y * 0x9E3779B9L;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L; return n ^ (n >>> 27);
    }

    private static void plant(ChunkAccess c, BlockPos q, String kind) {
        // Plants are placed with AGE set to 3.
        c.setBlockState(q, LinkedCatalog.block(kind).defaultBlockState().setValue(dev.braritec.rpg.industry.linked.LinkedPlantBlock.AGE, 3), 0);
    }

    /**
     * Reads the quart biome at q and keeps only the path, dropping the namespace;
     * "linked_spore_groves" becomes "spore_groves", other paths pass through as they are, and an
     * unkeyed biome gives "".
     */
    public static String name(ChunkAccess c, BlockPos q) {
        String id = c.getNoiseBiome(q.getX() >> 2, q.getY() >> 2, q.getZ() >> 2).unwrapKey().map(k -> k.identifier().getPath()).orElse("");
        return id.startsWith("linked_") ? id.substring(7) : id;
    }

    private LinkedTerrain() {}
}
