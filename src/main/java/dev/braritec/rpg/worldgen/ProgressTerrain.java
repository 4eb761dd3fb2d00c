/*
 * Reshapes blocks in chunks that hold this mod's progress biomes while they are still generating.
 * apply runs before TERRAIN status and edits one surface cell per column, chosen by biome name and
 * a seeded coordinate hash, then turns collected marsh water cells into sugar cane spots in a
 * second pass. finish runs before FEATURES status: it adds calcite bands to limestone columns,
 * then tries to place one small landmark at the chunk centre after checking the whole plan first.
 * Every pass skips columns closer than a fixed distance to a biome edge and reprimes all
 * heightmaps after any change.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.industry.linked.LinkedTerrain;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

/** Block-level surface touches for the progress biomes. Columns near a biome edge
 *  (by the per-column field) are left untouched. */
public final class ProgressTerrain {
    private ProgressTerrain() {}

    /** Surface block replacements for chunks not yet at TERRAIN status. */
    public static ChunkAccess apply(ChunkAccess chunk, WorldGenRegion region) {
        // Already-persisted chunks, chunks that LinkedTerrain reports as holding structures, and
        // chunks with no progress biome in any section are returned untouched.
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN) || LinkedTerrain.hasStructures(chunk) || !hasProgress(chunk)) return chunk;
        ChunkPos cp = chunk.getPos();
        boolean changed = false;
        ArrayList<BlockPos> waterSeeds = new ArrayList<>();
        // All 256 columns are visited; y is the top of the WORLD_SURFACE_WG heightmap for the
        // column.
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, dx, dz);
            // In the Nether the heightmap top is the roof, so a fixed band from 28 to 110 is
            // scanned and every exposed floor in it can change.
            if (region.getLevel().dimension() == Level.NETHER) {
                double nether = -1;
                for (int ny = 28; ny <= 110; ny++) {
                    BlockPos n = new BlockPos(x, ny, z);
                    String id = name(chunk, n);
                    if (!id.equals("bone_forests") && !id.equals("quartz_gardens")) continue;
                    // -1 marks the edge value as not yet computed, so the field is queried only
                    // once a matching cell is found, not for every cell.
                    if (nether < 0) nether = ProgressBiomes.field(region.getSeed(), x, z).edge();
                    // Only netherrack with two air blocks above it is changed, so only open floors
                    // with headroom are touched.
                    if (nether < 16 || !chunk.getBlockState(n).is(Blocks.NETHERRACK)
                        || !chunk.getBlockState(n.above()).isAir()
                        || !chunk.getBlockState(n.above(2)).isAir()) continue;
                    // ny is mixed in so that stacked floors in one column get independent choices;
                    // floorMod(m, 5) == 0 turns about one cell in five into soul sand.
                    long m = ProgressBiomes.mix(region.getSeed() ^ x * 341873128712L ^ z * 132897987541L ^ ny);
                    chunk.setBlockState(n, id.equals("bone_forests")
                        ? (Math.floorMod(m, 5) == 0 ? Blocks.SOUL_SAND : Blocks.SOUL_SOIL).defaultBlockState()
                        : (Math.floorMod(m, 7) == 0 ? Blocks.SMOOTH_BASALT : Blocks.NETHERRACK).defaultBlockState(), 0);
                    changed = true;
                }
                // Nether columns never reach the surface rules below.
                continue;
            }
            // The margins keep p.below(7) and p.above() inside the chunk's height range.
            if (y < chunk.getMinY() + 12 || y > chunk.getMaxY() - 16) continue;
            BlockPos p = new BlockPos(x, y, z);
            String id = name(chunk, p);
            if (!ProgressBiomes.IDS.contains(id)) continue;
            // Columns with an edge value below 16 stay as generated, which keeps biome borders
            // smooth.
            double edge = ProgressBiomes.field(region.getSeed(), x, z).edge();
            if (edge < 16) continue;
            // The hash has no y term, so it depends only on seed and column and gives the same
            // result on every call.
            long m = ProgressBiomes.mix(region.getSeed() ^ x * 341873128712L ^ z * 132897987541L);
            BlockState ground = chunk.getBlockState(p);
            // Trail columns skip most decorations; in the marsh they get rooted dirt instead of
            // mud.
            boolean trail = LandscapeRhythm.passage(region.getSeed(), x, z);
            switch (id) {
                case "reed_marshes" -> {
                    if (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT) || ground.is(Blocks.CLAY)) {
                        chunk.setBlockState(p, (trail ? Blocks.ROOTED_DIRT : Blocks.MUD).defaultBlockState(), 0);
                        changed = true;
                    }
                    // Water seeds stay one block away from the chunk border so that their four
                    // horizontal neighbours are in this chunk; about one in five qualifies.
                    if (ground.is(Blocks.WATER) && dx > 0 && dx < 15 && dz > 0 && dz < 15
                        && Math.floorMod(m, 5) == 0 && chunk.getBlockState(p.above()).isAir()) waterSeeds.add(p);
                }
                case "elder_oak_woods" -> {
                    double block = LandscapeRhythm.density(region.getSeed(), x, z);
                    if (ground.is(Blocks.GRASS_BLOCK) && block > 0.2 && Math.floorMod(m, 3) == 0) {
                        chunk.setBlockState(p, Blocks.COARSE_DIRT.defaultBlockState(), 0);
                        changed = true;
                    }
                }
                // Limestone changes are made later, in finishLimestone.
                case "limestone_highlands" -> { }
                case "void_embers" -> {
                    // continue here leaves the switch and moves on to the next column.
                    if (!ground.is(Blocks.END_STONE)) continue;
                    boolean deep = true;
                    // Seven solid end stone blocks must lie below, so fissures and lava are only
                    // cut into thick ground.
                    for (int step = 1; step <= 7; step++)
                        deep &= chunk.getBlockState(p.below(step)).is(Blocks.END_STONE);
                    if (!deep) continue;
                    // Obsidian lines follow the zero crossings of a sine in x that is warped by z;
                    // for example at x = 0, z = 0 the value is |sin(0)| = 0, under the 0.12
                    // threshold, so that cell becomes obsidian.
                    double fissure = Math.abs(Math.sin(x * 0.037 + Math.sin(z * 0.019) * 2));
                    if (fissure < 0.12 && !trail) {
                        chunk.setBlockState(p, Blocks.OBSIDIAN.defaultBlockState(), 0);
                        // The two-block margin keeps the four obsidian walls around the lava in
                        // this chunk; about one fissure cell in 41 becomes a lava pocket with
                        // obsidian under it and on all four sides.
                        if (dx > 1 && dx < 14 && dz > 1 && dz < 14 && Math.floorMod(m, 41) == 0) {
                            chunk.setBlockState(p, Blocks.LAVA.defaultBlockState(), 0);
                            chunk.setBlockState(p.below(), Blocks.OBSIDIAN.defaultBlockState(), 0);
                            for (Direction side : Direction.Plane.HORIZONTAL)
                                chunk.setBlockState(p.relative(side), Blocks.OBSIDIAN.defaultBlockState(), 0);
                        }
                        changed = true;
                    } else if (!trail && Math.floorMod(m, 9) == 0) {
                        chunk.setBlockState(p, Blocks.BASALT.defaultBlockState(), 0);
                        changed = true;
                    }
                    // Cells are read again, so a cell already turned into obsidian, lava or basalt
                    // above is not turned into nylium; the sign of m picks crimson or warped.
                    if (!trail && Math.floorMod(m, 71) == 0 && chunk.getBlockState(p).is(Blocks.END_STONE)
                        && chunk.getBlockState(p.above()).isAir()) {
                        chunk.setBlockState(p, (m < 0 ? Blocks.CRIMSON_NYLIUM : Blocks.WARPED_NYLIUM).defaultBlockState(), 0);
                        chunk.setBlockState(p.above(), (m < 0 ? Blocks.CRIMSON_FUNGUS : Blocks.WARPED_FUNGUS).defaultBlockState(), 0);
                        changed = true;
                    }
                }
                case "wind_archipelagos" -> {
                    if (ground.is(Blocks.END_STONE) && !trail && Math.floorMod(m, 43) == 0) {
                        chunk.setBlockState(p, Blocks.END_STONE_BRICKS.defaultBlockState(), 0);
                        changed = true;
                    }
                }
                default -> { }
            }
        }
        // A reed cell is skipped if an earlier reed already claimed it as its water neighbour.
        HashSet<BlockPos> supported = new HashSet<>();
        // Seeds are handled after every column is done, so mud placed by the first pass counts as
        // shore, and each seed is checked again in case it has changed.
        for (BlockPos seed : waterSeeds) {
            if (!chunk.getBlockState(seed).is(Blocks.WATER) || !chunk.getBlockState(seed.above()).isAir()) continue;
            boolean shore = false;
            BlockPos canonical = null;
            // shore becomes true if any neighbour is mud; canonical is the water neighbour with
            // the smallest packed position, so the pick is the same whatever order the directions
            // come in.
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos n = seed.relative(side);
                BlockState next = chunk.getBlockState(n);
                shore |= next.is(Blocks.MUD);
                if (next.is(Blocks.WATER) && (canonical == null || n.asLong() < canonical.asLong())) canonical = n;
            }
            // A seed needs a mud neighbour and a water neighbour. For example, if seed A claims
            // seed B as its canonical water, B is skipped later, so no two cane spots take the
            // same water cell.
            if (!shore || canonical == null || supported.contains(seed)) continue;
            supported.add(canonical);
            chunk.setBlockState(seed, Blocks.MUD.defaultBlockState(), 0);
            chunk.setBlockState(seed.above(), Blocks.SUGAR_CANE.defaultBlockState(), 0);
            changed = true;
        }
        // Heightmaps are rebuilt only when something changed, because surface heights may have
        // moved.
        if (changed) {
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            chunk.markUnsaved();
        }
        return chunk;
    }

    /** Limestone banding plus at most one small landmark per chunk, before FEATURES status. */
    public static void finish(ChunkAccess chunk, WorldGenRegion region) {
        // finishLimestone runs before the progress check and the chance roll, so limestone bands
        // do not depend on the landmark roll.
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES) || LinkedTerrain.hasStructures(chunk)) return;
        ChunkPos cp = chunk.getPos();
        finishLimestone(chunk, region);
        // The landmark origin column is the chunk centre, local (8, 8), which leaves room for
        // offsets of up to three blocks in this chunk.
        int x = cp.getMinBlockX() + 8, z = cp.getMinBlockZ() + 8;
        long m = ProgressBiomes.mix(region.getSeed() ^ x * 341873128712L ^ z * 132897987541L);
        // About one chunk in seven gets a landmark attempt.
        if (Math.floorMod(m, 7) != 0 || !hasProgress(chunk)) return;
        // The scan goes downward, so the highest floor that passes is tried first.
        for (int y = Math.min(116, chunk.getMaxY() - 12); y >= Math.max(28, chunk.getMinY() + 12); y--) {
            BlockPos p = new BlockPos(x, y, z);
            String id = name(chunk, p);
            // A stricter edge distance of 24 keeps landmarks further inside the biome than the
            // surface changes.
            if (!ProgressBiomes.IDS.contains(id) || ProgressBiomes.field(region.getSeed(), x, z).edge() < 24) continue;
            BlockState ground = chunk.getBlockState(p);
            // The origin must be a dry block with a sturdy top face and air above it.
            if (ground.isAir() || !ground.getFluidState().isEmpty()
                || !ground.isFaceSturdy(region, p, Direction.UP) || !chunk.getBlockState(p.above()).isAir()) continue;
            // Insertion order is kept for writing; putting a position twice keeps only the later
            // state.
            LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
            // Bits 12 and 13 of the hash choose one of four quarter-turn rotations.
            int side = (int) (m >>> 12) & 3;
            switch (id) {
                case "void_embers" -> {
                    // continue here moves on to the next lower y.
                    if (!ground.is(Blocks.END_STONE) && !ground.is(Blocks.BASALT)) continue;
                    // m >>> 16 is never negative, so % 3 gives 0 to 2 and the pillar height is 3
                    // to 5.
                    int h = 3 + (int) ((m >>> 16) % 3);
                    for (int i = 1; i <= h; i++) plan.put(at(p, -2, i, 0, side), Blocks.BLACKSTONE.defaultBlockState());
                    plan.put(at(p, -1, h, 0, side), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                    plan.put(at(p, 0, h, 0, side), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                    // The vines hang from the lintel, down from h - 1 to h - 2.
                    plan.put(at(p, 0, h - 1, 0, side), Blocks.WEEPING_VINES_PLANT.defaultBlockState());
                    plan.put(at(p, 0, h - 2, 0, side), Blocks.WEEPING_VINES.defaultBlockState());
                    for (int east = 1; east <= 2 + (int) (m >>> 20 & 1); east++)
                        plan.put(at(p, east, 1, 0, side), Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                }
                case "wind_archipelagos" -> {
                    if (!ground.is(Blocks.END_STONE)) continue;
                    // The tall pillar is 3 to 5 blocks high and the short one 1 to 3 blocks.
                    int high = 3 + (int) ((m >>> 16) % 3), low = 1 + (int) ((m >>> 20) % 3);
                    for (int i = 1; i <= high; i++) plan.put(at(p, -3, i, 0, side), Blocks.END_STONE_BRICKS.defaultBlockState());
                    for (int i = 1; i <= low; i++) plan.put(at(p, 3, i, 0, side), Blocks.END_STONE_BRICKS.defaultBlockState());
                    plan.put(at(p, -2, high, 0, side), Blocks.PURPUR_BLOCK.defaultBlockState());
                    if ((m & 1) == 0) plan.put(at(p, 2, low, 0, side), Blocks.PURPUR_BLOCK.defaultBlockState());
                }
                case "quartz_gardens" -> {
                    if (!ground.is(Blocks.NETHERRACK) && !ground.is(Blocks.BASALT)) continue;
                    int h = 3 + (int) ((m >>> 16) % 3), low = 1 + (int) (m >>> 20 & 1);
                    for (int i = 1; i <= h; i++) plan.put(at(p, -3, i, -2, side), Blocks.QUARTZ_PILLAR.defaultBlockState());
                    for (int i = 1; i <= low; i++) plan.put(at(p, 2, i, 2, side),
                        (i == 1 ? Blocks.QUARTZ_BLOCK : Blocks.QUARTZ_PILLAR).defaultBlockState());
                    // Only netherrack in the floor row from -2 to 2 is repaved, so other floor
                    // blocks are left in place.
                    for (int east = -2; east <= 2; east++) {
                        BlockPos rock = at(p, east, 0, 0, side);
                        if (chunk.getBlockState(rock).is(Blocks.NETHERRACK))
                            plan.put(rock, Blocks.SMOOTH_BASALT.defaultBlockState());
                    }
                }
                case "bone_forests" -> {
                    if (!ground.is(Blocks.SOUL_SAND) && !ground.is(Blocks.SOUL_SOIL)) continue;
                    // span is 2 or 3 and legs is 4 or 5.
                    int span = 2 + (int) (m >>> 16 & 1), legs = 4 + (int) (m >>> 18 & 1);
                    BlockState bar = Blocks.BONE_BLOCK.defaultBlockState();
                    // The rib axis follows the rotation, X for quarters 0 and 2 and Z for 1 and 3,
                    // so the ribs lie along the arch.
                    BlockState rib = bar.setValue(RotatedPillarBlock.AXIS,
                        side % 2 == 0 ? Direction.Axis.X : Direction.Axis.Z);
                    // For example, with span 2 and legs 4: bone columns at -2 and 2 fill y 1 to 2,
                    // ribs sit at ±2 and ±1 on y 3, and the top row covers x -1 to 1 at y 4.
                    for (int direction : new int[] {-1, 1}) {
                        for (int i = 1; i <= legs - 2; i++) plan.put(at(p, direction * span, i, 0, side), bar);
                        plan.put(at(p, direction * span, legs - 1, 0, side), rib);
                        plan.put(at(p, direction * (span - 1), legs - 1, 0, side), rib);
                    }
                    for (int east = -span + 1; east <= span - 1; east++)
                        plan.put(at(p, east, legs, 0, side), rib);
                }
                // Progress biomes without a landmark fall through to the next y.
                default -> { continue; }
            }
            // Outside the Nether only the first qualifying floor is tried, while the Nether goes
            // on to lower floors between cave layers.
            if (!valid(chunk, region, p, plan)) {
                if (region.getLevel().dimension() != Level.NETHER) break;
                continue;
            }
            // All planned blocks are written together and the method returns at once, so a chunk
            // gets at most one landmark.
            plan.forEach((position, state) -> chunk.setBlockState(position, state, 0));
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            chunk.markUnsaved();
            return;
        }
    }

    private static void finishLimestone(ChunkAccess chunk, WorldGenRegion region) {
        // Calcite banding applies only in the Overworld.
        if (region.getLevel().dimension() != Level.OVERWORLD) return;
        boolean limestone = false;
        // A palette check on each section avoids the per-column work when no section may hold
        // limestone_highlands.
        for (LevelChunkSection section : chunk.getSections())
            if (section != null && section.getBiomes().maybeHas(holder -> holder.unwrapKey()
                .map(key -> key.identifier().equals(ProgressBiomes.id("limestone_highlands"))).orElse(false))) {
                limestone = true; break;
            }
        if (!limestone) return;
        boolean changed = false;
        ChunkPos cp = chunk.getPos();
        for (int dx = 0; dx < 16; dx++) for (int dz = 0; dz < 16; dz++) {
            int x = cp.getMinBlockX() + dx, z = cp.getMinBlockZ() + dz;
            int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, dx, dz);
            BlockPos top = new BlockPos(x, y, z);
            // The top cell's biome must be limestone_highlands and the column must be at least 16
            // from an edge.
            if (!name(chunk, top).equals("limestone_highlands")
                || ProgressBiomes.field(region.getSeed(), x, z).edge() < 16) continue;
            // Up to seven cells are checked, from the top down.
            for (int depth = 0; depth <= 6; depth++) {
                BlockPos p = top.below(depth);
                BlockState ground = chunk.getBlockState(p);
                // Calcite bands: two layers out of every seven.
                if (Math.floorMod(p.getY(), 7) >= 2 || depth == 0 && !chunk.getBlockState(p.above()).isAir()) continue;
                BlockState supported = chunk.getBlockState(p.above());
                // Grass or dirt under a non-air, non-fluid block that does not render solid is
                // counted as dry and left alone, so the block it holds up keeps its soil.
                boolean dry = (ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT))
                    && !supported.isAir() && supported.getFluidState().isEmpty() && !supported.isSolidRender();
                // Only grass, dirt, stone, andesite and gravel become calcite.
                if (dry || !ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT)
                    && !ground.is(Blocks.STONE) && !ground.is(Blocks.ANDESITE) && !ground.is(Blocks.GRAVEL)) continue;
                chunk.setBlockState(p, Blocks.CALCITE.defaultBlockState(), 0);
                changed = true;
            }
        }
        if (changed) {
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            chunk.markUnsaved();
        }
    }

    /**
     * Local x and z offsets are turned about the origin by quarter turns while y stays the same;
     * for example (2, 0) maps to (0, 2) for quarter 1, (-2, 0) for 2 and (0, -2) for 3, and any
     * other quarter value leaves the offset as it is.
     */
    private static BlockPos at(BlockPos origin, int x, int y, int z, int quarter) {
        return switch (quarter) {
            case 1 -> origin.offset(-z, y, x);
            case 2 -> origin.offset(-x, y, -z);
            case 3 -> origin.offset(z, y, -x);
            default -> origin.offset(x, y, z);
        };
    }

    /**
     * Checks each section's biome palette for a braritec_rpg biome whose path starts with
     * progress_; the answer covers whole sections, not single cells.
     */
    private static boolean hasProgress(ChunkAccess chunk) {
        for (LevelChunkSection section : chunk.getSections()) {
            if (section != null && section.getBiomes().maybeHas(holder -> holder.unwrapKey()
                .map(key -> key.identifier().getNamespace().equals("braritec_rpg")
                    && key.identifier().getPath().startsWith("progress_")).orElse(false))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A plan is rejected if it has more than 32 blocks, leaves this chunk, crosses into another
     * biome name, hits fluid or a block entity, puts something in a non-air cell above the origin,
     * or sets a bottom-layer block on a top face that is not sturdy.
     */
    private static boolean valid(ChunkAccess chunk, WorldGenRegion region, BlockPos origin, Map<BlockPos, BlockState> plan) {
        if (plan.size() > 32) return false;
        for (Map.Entry<BlockPos, BlockState> entry : plan.entrySet()) {
            BlockPos p = entry.getKey();
            if (!chunk.getPos().equals(new ChunkPos(p.getX() >> 4, p.getZ() >> 4))
                || !name(chunk, p).equals(name(chunk, origin))) return false;
            BlockState current = chunk.getBlockState(p);
            // Cells at or below the origin's y, such as the quartz floor row, may be replaced even
            // when they are solid.
            if (!current.getFluidState().isEmpty() || current.hasBlockEntity()
                || p.getY() > origin.getY() && !current.isAir()) return false;
            // Support is checked against the chunk as it is, not against other blocks in the plan.
            if (p.getY() == origin.getY() + 1
                && !chunk.getBlockState(p.below()).isFaceSturdy(region, p.below(), Direction.UP)) return false;
        }
        return true;
    }

    /**
     * Gives the part of a biome id after the progress prefix, or an empty string for other or
     * unkeyed biomes; for example braritec_rpg:progress_reed_marshes gives reed_marshes, and
     * noise biome coordinates are block coordinates shifted right by 2.
     */
    public static String name(ChunkAccess chunk, BlockPos pos) {
        String value = chunk.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2)
            .unwrapKey().map(key -> key.identifier().toString()).orElse("");
        return value.startsWith("braritec_rpg:progress_")
            ? value.substring("braritec_rpg:progress_".length()) : "";
    }
}
