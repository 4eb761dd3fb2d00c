/*
 * Reshapes freshly generated chunks whose biomes come from the braritec_rpg living_ set, adding
 * small hand-shaped landforms on top of the normal terrain. apply runs first, while the chunk is
 * still before the TERRAIN status: it runs the single-site builders thermal, vault and coast, then
 * a per-column surface pass, then hollowAccess and IdentityRegionLandmarks, and primes heightmaps
 * if anything changed. finish runs later, before FEATURES, and may add one small frame. Every site
 * is picked by hashing the world seed with ProgressBiomes.mix. Most builders collect their blocks
 * in a plan and write nothing unless the whole site passes its checks.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.industry.linked.LinkedTerrain;

import java.util.EnumSet;
import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LivingTerrain {
    /**
     * Returns the same chunk instance it was given, and changes it in place. Each pass reports
     * whether it wrote blocks, and these results are combined into changed, which decides whether
     * heightmaps are rebuilt.
     */
    public static ChunkAccess apply(ChunkAccess chunk, WorldGenRegion region) {
        // Leaves the chunk untouched if it has already been persisted at TERRAIN or later, if
        // LinkedTerrain reports structures in it, or if no section holds a living_ biome.
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)
                || LinkedTerrain.hasStructures(chunk) || !present(chunk)) return chunk;
        // The non-short-circuit | makes all three builders run even after one returns true. Each
        // is limited to one dimension, so in practice only thermal and coast can both act, in the
        // Overworld.
        boolean changed = thermal(chunk, region)
                | vault(chunk, region)
                | coast(chunk, region);
        ChunkPos cp = chunk.getPos();
        for (int lx = 0; lx < 16; lx++) for (int lz = 0; lz < 16; lz++) {
            int x = cp.getMinBlockX() + lx, z = cp.getMinBlockZ() + lz;
            // In the Nether the heightmap surface is not used. Instead, every netherrack block
            // between y 30 and 104 in a suspended_vaults cell is examined.
            if (region.getLevel().dimension() == Level.NETHER) {
                for (int y = 30; y <= 104; y++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (!name(chunk, p).equals("suspended_vaults") || !chunk.getBlockState(p).is(Blocks.NETHERRACK)) continue;
                    if (chunk.getBlockState(p.above()).isAir()) {
                        // Open-topped netherrack becomes blackstone, with occasional polished basalt.
                        chunk.setBlockState(p, Math.floorMod(ProgressBiomes.mix(region.getSeed() ^ x * 31L ^ z * 73L), 9) == 0
                                ? Blocks.POLISHED_BASALT.defaultBlockState()
                                : Blocks.BLACKSTONE.defaultBlockState(), 0);
                        changed = true;
                    } else if (chunk.getBlockState(p.below()).isAir() && Math.floorMod(x + z, 7) == 0) {
                        chunk.setBlockState(p, Blocks.BASALT.defaultBlockState(), 0);
                        changed = true;
                    }
                }
                // Nether columns never reach the surface logic below.
                continue;
            }
            int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, lz);
            // Skips columns whose surface lies within 24 blocks of the bottom or 12 of the top, so
            // the fixed depth and height offsets used below stay inside the world.
            if (top < chunk.getMinY() + 24 || top > chunk.getMaxY() - 12) continue;
            BlockPos p = new BlockPos(x, top, z);
            // The heightmap can point at air, so this steps down at most three blocks to reach a
            // solid block that lies just below.
            for (int n = 0; n < 3 && chunk.getBlockState(p).isAir(); n++) p = p.below();
            String biome = name(chunk, p);
            if (biome.equals("nacre_coast")) {
                if (chunk.getBlockState(p).is(Blocks.SAND) || chunk.getBlockState(p).is(Blocks.STONE) || chunk.getBlockState(p).is(Blocks.GRAVEL)) {
                    // Ridge noise bands the shore with calcite and gravel, and puts clay under shallow water.
                    double ridge = Math.sin(x * 0.071 + region.getSeed() % 17L) + Math.cos(z * 0.089);
                    // The sum of the sine and cosine spans roughly -2 to 2, so only the outer ends
                    // of the ridge reach these thresholds.
                    if (ridge > 0.90) { chunk.setBlockState(p, Blocks.CALCITE.defaultBlockState(), 0); changed = true; }
                    else if (ridge < -0.90) { chunk.setBlockState(p, Blocks.GRAVEL.defaultBlockState(), 0); changed = true; }
                    // This is checked separately from the calcite band. A ridge between 0.70 and
                    // 0.90 adds clay without changing the top block, while a ridge above 0.90 does
                    // both.
                    if (p.getY() < region.getSeaLevel() && ridge > 0.70 && chunk.getBlockState(p.below()).is(Blocks.SAND)) {
                        chunk.setBlockState(p.below(), Blocks.CLAY.defaultBlockState(), 0); changed = true;
                    }
                }
            } else if (biome.equals("hollow_horizon_islands") && chunk.getBlockState(p).is(Blocks.END_STONE)) {
                // shape spans about -3 to 3. Low values leave the island solid, and high values
                // (above 1.60) also add a brick floor.
                double shape = Math.sin(x * 0.064) + Math.cos(z * 0.073) + Math.sin((x + z) * 0.031);
                if (shape < -0.35) continue;
                // Columns on the sparse 19x23 grid stay solid.
                if (Math.floorMod(x, 19) < 2 && Math.floorMod(z, 23) < 2) continue;
                boolean thick = true;
                // Carving needs end stone at every depth from 4 to 15. This keeps a roof at depths
                // 0 to 4 and a floor at depths 11 to 15 around the cavity at depths 5 to 10.
                for (int depth = 4; depth <= 15; depth++) if (!chunk.getBlockState(p.below(depth)).is(Blocks.END_STONE)) { thick = false; break; }
                if (!thick) continue;
                for (int depth = 5; depth <= 10; depth++) chunk.setBlockState(p.below(depth), Blocks.AIR.defaultBlockState(), 0);
                // Each 96-block region gets one stepped entrance down into the carved cavity.
                long room = ProgressBiomes.mix(region.getSeed() ^ Math.floorDiv(x, 96) * 341873128712L
                        ^ Math.floorDiv(z, 96) * 132897987541L);
                // The entrance origin is the cell corner plus 20 plus 0 to 47 from the hash bits.
                // entrance is this column's distance east of it, and cross is the offset across on
                // z.
                int entrance = x - (Math.floorDiv(x, 96) * 96 + 20 + (int) (room >>> 12 & 47));
                int cross = z - (Math.floorDiv(z, 96) * 96 + 20 + (int) (room >>> 32 & 47));
                // The stair runs 11 columns along x and 5 wide along z. Each column is cut one
                // block deeper. For example, entrance=6 clears depths 0 to 6 and sets an end stone
                // tread at depth 7.
                if (entrance >= 0 && entrance <= 10 && Math.abs(cross) <= 2) {
                    for (int depth = 0; depth <= entrance; depth++) chunk.setBlockState(p.below(depth), Blocks.AIR.defaultBlockState(), 0);
                    chunk.setBlockState(p.below(entrance + 1), Blocks.END_STONE.defaultBlockState(), 0);
                }
                // Depth 11 is the top of the solid floor under the cavity.
                if (shape > 1.60) chunk.setBlockState(p.below(11), Blocks.END_STONE_BRICKS.defaultBlockState(), 0);
                changed = true;
            }
        }
        changed |= hollowAccess(chunk, region);
        changed |= IdentityRegionLandmarks.apply(chunk, region);
        if (changed) {
            // Blocks were placed with flag 0, which sends no updates, so every heightmap type is
            // recomputed from the new blocks.
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            chunk.markUnsaved();
        }
        return chunk;
    }

    /**
     * Builds at most one descending end-stone-brick ramp per End chunk, taken by one chunk in
     * four. The ramp leads from the island surface down to an existing opening under the surface.
     */
    private static boolean hollowAccess(ChunkAccess chunk, WorldGenRegion region) {
        if (region.getLevel().dimension() != Level.END) return false;
        ChunkPos cp = chunk.getPos();
        long hash = ProgressBiomes.mix(region.getSeed() ^ cp.x() * 341873128712L
                ^ cp.z() * 132897987541L ^ 0x616363657373L);
        if (Math.floorMod(hash, 4) != 0) return false;
        int[][] directions = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        for (int attempt = 0; attempt < 2; attempt++) {
            // Two attempts try neighbouring directions, starting from hash bits 12 and up.
            int direction = (int) ((hash >>> 12) + attempt) & 3;
            int dx = directions[direction][0], dz = directions[direction][1];
            // The ramp starts 2 blocks in from the edge it leaves from and advances 10 more. For
            // example, +x starts at local 2 and ends at 12, and -x starts at 13 and ends at 3, so
            // it stays inside the chunk.
            int x = cp.getMinBlockX() + (dx == 1 ? 2 : dx == -1 ? 13 : 8);
            int z = cp.getMinBlockZ() + (dz == 1 ? 2 : dz == -1 ? 13 : 8);
            BlockPos start = surface(chunk, x, z);
            int top = start.getY();
            if (!name(chunk, start).equals("hollow_horizon_islands")
                    || !endRock(chunk.getBlockState(start)) || top < chunk.getMinY() + 20) continue;
            boolean valid = true;
            for (int side = -1; side <= 1; side++) {
                // The three columns one step behind the start must be end rock within one block of
                // its height, with two air blocks above, so the ramp can be walked onto.
                BlockPos outside = surface(chunk, x - dx - dz * side, z - dz + dx * side);
                if (Math.abs(outside.getY() - top) > 1 || !endRock(chunk.getBlockState(outside))
                        || !chunk.getBlockState(outside.above()).isAir()
                        || !chunk.getBlockState(outside.above(2)).isAir()) { valid = false; break; }
            }
            if (!valid) continue;
            int lastY = top - 11;
            boolean joins = false;
            // The landing 11 steps ahead is accepted only if a standing spot within one block of
            // lastY + 1 has end rock below, two air blocks, and end rock 3 to 12 above it. This
            // means the ramp opens into a roofed space.
            for (int side = -1; side <= 1 && !joins; side++) for (int dy = -1; dy <= 1; dy++) {
                BlockPos feet = new BlockPos(x + dx * 11 - dz * side, lastY + 1 + dy, z + dz * 11 + dx * side);
                if (endRock(chunk.getBlockState(feet.below())) && chunk.getBlockState(feet).isAir()
                        && chunk.getBlockState(feet.above()).isAir())
                    for (int head = 3; head <= 12; head++) if (endRock(chunk.getBlockState(feet.above(head)))) { joins = true; break; }
            }
            if (!joins) continue;
            LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
            for (int n = 0; n <= 10 && valid; n++) for (int side = -1; side <= 1; side++) {
                int px = x + dx * n - dz * side, pz = z + dz * n + dx * side;
                // Each step drops one block. For top 80, steps run from y 79 at n=0 to y 69 at
                // n=10.
                int stepY = top - n - 1;
                BlockPos roof = surface(chunk, px, pz);
                if (Math.abs(roof.getY() - top) > 2 || !name(chunk, roof).equals("hollow_horizon_islands")
                        || !endRock(chunk.getBlockState(roof))) { valid = false; break; }
                int support = stepY;
                while (support >= stepY - 12 && chunk.getBlockState(new BlockPos(px, support, pz)).isAir()) support--;
                if (support < stepY - 12 || !endRock(chunk.getBlockState(new BlockPos(px, support, pz)))) { valid = false; break; }
                // The column is rebuilt from the support up to two above the higher of roof and
                // step: end stone below the step, brick at the step, and air above. Any fluid, or
                // any block that is not end rock, cancels the attempt.
                for (int y = support + 1; y <= Math.max(roof.getY() + 2, stepY + 2); y++) {
                    BlockPos at = new BlockPos(px, y, pz);
                    BlockState previous = chunk.getBlockState(at);
                    if ((!previous.isAir() && !endRock(previous)) || !previous.getFluidState().isEmpty())
                        { valid = false; break; }
                    plan.put(at, (y < stepY ? Blocks.END_STONE : y == stepY ? Blocks.END_STONE_BRICKS : Blocks.AIR).defaultBlockState());
                }
                if (!valid) break;
                plan.put(new BlockPos(px, stepY, pz), Blocks.END_STONE_BRICKS.defaultBlockState());
            }
            // An oversized plan is dropped and the next direction is tried. Since nothing is
            // written before this point, a rejected attempt leaves the chunk unchanged.
            if (!valid || plan.size() > 512) continue;
            plan.forEach((at, state) -> chunk.setBlockState(at, state, 0));
            return true;
        }
        return false;
    }

    private static boolean endRock(BlockState state) {
        return state.is(Blocks.END_STONE) || state.is(Blocks.END_STONE_BRICKS);
    }

    /**
     * Adds one small rock stack on nacre_coast ground near sea level, in one Overworld chunk in
     * three.
     */
    private static boolean coast(ChunkAccess chunk, WorldGenRegion region) {
        if (region.getLevel().dimension() != Level.OVERWORLD) return false;
        ChunkPos cp = chunk.getPos();
        long h = ProgressBiomes.mix(region.getSeed() ^ cp.x() * 341873128712L
                ^ cp.z() * 132897987541L ^ 0x636f617374L);
        // Only one chunk in three gets a coastal rock stack.
        if (Math.floorMod(h, 3) != 0) return false;
        // The centre is local 4 or 12 on each axis, so the ±2 footprint stays within local 2 to
        // 14.
        int x = cp.getMinBlockX() + 4 + ((int) (h >>> 12 & 1)) * 8;
        int z = cp.getMinBlockZ() + 4 + ((int) (h >>> 20 & 1)) * 8;
        BlockPos base = surface(chunk, x, z);
        // The base surface must lie between one below and four above sea level, and must be soil
        // or sand.
        if (!name(chunk, base).equals("nacre_coast") || base.getY() < region.getSeaLevel() - 1
                || base.getY() > region.getSeaLevel() + 4
                || (!soil(chunk.getBlockState(base)) && !chunk.getBlockState(base).is(Blocks.SAND))) return false;
        LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            // Builds an elliptical footprint. For example, dx=2, dz=0 gives 0.8 and height 2.
            // dx=0, dz=2 gives 1.33 and height 1. dx=1, dz=2 gives 1.53, so that column is
            // skipped. The centre gets height 3.
            double radius = dx * dx / 5.0 + dz * dz / 3.0;
            if (radius > 1.35) continue;
            BlockPos foot = surface(chunk, x + dx, z + dz);
            // Any uneven or unsuitable column, or any non-air block in the way, abandons the whole
            // stack with nothing written.
            if (Math.abs(foot.getY() - base.getY()) > 1
                    || (!soil(chunk.getBlockState(foot)) && !chunk.getBlockState(foot).is(Blocks.SAND))) return false;
            int height = radius < 0.30 ? 3 : radius < 0.85 ? 2 : 1;
            // Heights are measured from the base, not the foot, so a lower column is filled up to
            // the same top level.
            for (int y = foot.getY() + 1; y <= base.getY() + height; y++) {
                BlockPos at = new BlockPos(x + dx, y, z + dz);
                if (!chunk.getBlockState(at).isAir()) return false;
                // Calcite appears on diagonals where dx + dz plus the hash is a multiple of 4. The
                // rest is stone.
                Block rock = Math.floorMod(dx + dz + (int) h, 4) == 0 ? Blocks.CALCITE : Blocks.STONE;
                plan.put(at, rock.defaultBlockState());
            }
        }
        plan.forEach((at, state) -> chunk.setBlockState(at, state, 0));
        return !plan.isEmpty();
    }
    private static BlockPos surface(ChunkAccess chunk, int x, int z) {
        // The heightmap is read with local coordinates (x & 15, z & 15), while the returned
        // position keeps the world x and z.
        BlockPos p = new BlockPos(x, chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x & 15, z & 15), z);
        for (int n = 0; n < 3 && chunk.getBlockState(p).isAir(); n++) p = p.below();
        return p;
    }
    private static boolean soil(BlockState state) {
        // Besides dirt and grass, stone and gravel also count as ground here.
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.STONE) || state.is(Blocks.GRAVEL);
    }

    /**
     * Carves one shallow pond per 64-block cell in thermal_basins. Only the chunk that contains
     * the hashed centre builds it.
     */
    private static boolean thermal(ChunkAccess chunk, WorldGenRegion region) {
        if (region.getLevel().dimension() != Level.OVERWORLD) return false;
        ChunkPos cp = chunk.getPos();
        int cellX = Math.floorDiv(cp.getMinBlockX(), 64), cellZ = Math.floorDiv(cp.getMinBlockZ(), 64);
        long h = ProgressBiomes.mix(region.getSeed() ^ cellX * 341873128712L ^ cellZ * 132897987541L);
        // The centre is 8 + 16k with k from 0 to 3. This puts it at local 8 of one of the cell's
        // four chunks on each axis.
        int x = cellX * 64 + 8 + ((int) (h >>> 12 & 3)) * 16;
        int z = cellZ * 64 + 8 + ((int) (h >>> 32 & 3)) * 16;
        if (x < cp.getMinBlockX() || x > cp.getMaxBlockX() || z < cp.getMinBlockZ()
                || z > cp.getMaxBlockZ()) return false;
        BlockPos center = surface(chunk, x, z);
        if (!name(chunk, center).equals("thermal_basins")) return false;
        int rx = 4 + (int) (h >>> 20 & 1), rz = 4 + (int) (h >>> 24 & 1);
        int level = center.getY();
        // The pond is checked before anything is written, over the whole box with a 2-block
        // margin. Every column must lie within 2 of the centre height, be soil in the biome, have
        // 5 soil blocks beneath, and have 3 air blocks above.
        for (int dx = -rx - 2; dx <= rx + 2; dx++) for (int dz = -rz - 2; dz <= rz + 2; dz++) {
            BlockPos top = surface(chunk, x + dx, z + dz);
            if (Math.abs(top.getY() - level) > 2 || !soil(chunk.getBlockState(top))
                    || !name(chunk, top).equals("thermal_basins")) return false;
            for (int depth = 1; depth <= 5; depth++) if (!soil(chunk.getBlockState(top.below(depth)))) return false;
            for (int dy = 1; dy <= 3; dy++) if (!chunk.getBlockState(top.above(dy)).isAir()) return false;
        }
        for (int dx = -rx - 2; dx <= rx + 2; dx++) for (int dz = -rz - 2; dz <= rz + 2; dz++) {
            // d is the normalised elliptical distance using radii rx and rz, each 4 or 5. Columns
            // with d up to 1.35 are reshaped.
            double d = Math.sqrt(dx * dx / (double) (rx * rx) + dz * dz / (double) (rz * rz));
            if (d > 1.35) continue;
            BlockPos top = surface(chunk, x + dx, z + dz);
            // The core (d < 0.55) is 3 deep, the ring (d < 1) is 2 deep, and the rim (d up to
            // 1.35) is 0.
            int depth = d < .55 ? 3 : d < 1 ? 2 : 0;
            BlockPos base = new BlockPos(x + dx, level - depth, z + dz);
            for (int y = base.getY(); y <= Math.max(level, top.getY()); y++) {
                BlockPos at = new BlockPos(base.getX(), y, base.getZ());
                // For example, with level 70 and depth 3, y 67 becomes calcite (or magma in about
                // one core column in eleven), y 68 and 69 become water, and y 70 up to the old top
                // becomes air.
                Block block = y == base.getY()
                        ? depth == 3 && Math.floorMod(h + dx * 13L + dz, 11) == 0 ? Blocks.MAGMA_BLOCK : Blocks.CALCITE
                        : y < level ? Blocks.WATER : Blocks.AIR;
                chunk.setBlockState(at, block.defaultBlockState(), 0);
            }
            // Rim columns are rebuilt as a calcite wall from 3 below the level up to it, topped
            // with smooth sandstone where d < 1.15.
            if (depth == 0) for (int y = level - 3; y <= level; y++) {
                BlockPos at = new BlockPos(base.getX(), y, base.getZ());
                Block block = y == level && d < 1.15 ? Blocks.SMOOTH_SANDSTONE : Blocks.CALCITE;
                chunk.setBlockState(at, block.defaultBlockState(), 0);
            }
        }
        return true;
    }

    /**
     * Builds a basalt pillar up to a ceiling, with a blackstone collar and a short stair, in one
     * Nether chunk in six.
     */
    private static boolean vault(ChunkAccess chunk, WorldGenRegion region) {
        if (region.getLevel().dimension() != Level.NETHER) return false;
        ChunkPos cp = chunk.getPos(); int x = cp.getMinBlockX() + 8, z = cp.getMinBlockZ() + 8;
        long h = ProgressBiomes.mix(region.getSeed() ^ cp.x() * 341873128712L
                ^ cp.z() * 132897987541L ^ 0x7661756c74L);
        if (Math.floorMod(h, 6) != 0) return false;
        // Scans down from y 100 at the chunk centre for a suspended_vaults rock floor with air
        // above.
        for (int y = 100; y >= 34; y--) {
            BlockPos floor = new BlockPos(x, y, z);
            if (!name(chunk, floor).equals("suspended_vaults") || !netherRock(chunk.getBlockState(floor))
                    || !chunk.getBlockState(floor.above()).isAir()) continue;
            LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
            boolean supported = true;
            for (int dx = -1; dx <= 1 && supported; dx++) for (int dz = -1; dz <= 1; dz++) {
                BlockPos foot = vaultFoot(chunk, floor.offset(dx, 0, dz));
                if (foot == null) { supported = false; break; }
                int roof = foot.getY() + 1;
                while (roof < Math.min(y + 47, 117) && chunk.getBlockState(new BlockPos(x + dx, roof, z + dz)).isAir()) roof++;
                if (roof - y < 11 || roof - y > 46 || roof - foot.getY() > 46 || roof > 116
                        || !netherRock(chunk.getBlockState(new BlockPos(x + dx, roof, z + dz)))) { supported = false; break; }
                for (int yy = foot.getY() + 1; yy < roof; yy++) plan.put(new BlockPos(x + dx, yy, z + dz), Blocks.BASALT.defaultBlockState());
            }
            if (!supported) continue;
            // Cells at Chebyshev distance 2 or 3 form a 7x7 ring without its 3x3 centre, 40 blocks
            // at y + 4 around the pillar.
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) if (Math.max(Math.abs(dx), Math.abs(dz)) >= 2)
                plan.put(floor.offset(dx, 4, dz), Blocks.POLISHED_BLACKSTONE.defaultBlockState());
            // The stair steps sit at x+4 along z to z+3, rising from y+1 to y+4. Each step needs a
            // foot no higher than its top and two air blocks above it.
            for (int n = 0; n < 4; n++) {
                BlockPos foot = vaultFoot(chunk, floor.offset(4, 0, n)); int top = y + n + 1;
                if (foot == null || foot.getY() > top) { supported = false; break; }
                for (int yy = foot.getY() + 1; yy <= top; yy++) plan.put(new BlockPos(x + 4, yy, z + n), Blocks.BLACKSTONE.defaultBlockState());
                for (int head = 1; head <= 2; head++) if (!chunk.getBlockState(new BlockPos(x + 4, top + head, z + n)).isAir())
                    { supported = false; break; }
                if (!supported) break;
            }
            if (!supported || plan.size() > 455) continue;
            // Each planned cell must be air, hold no fluid, and lie in suspended_vaults. If not,
            // the next floor height further down is tried.
            for (BlockPos at : plan.keySet()) if (!chunk.getBlockState(at).isAir()
                    || !chunk.getBlockState(at).getFluidState().isEmpty()
                    || !name(chunk, at).equals("suspended_vaults")) { supported = false; break; }
            if (!supported) continue;
            plan.forEach((at, state) -> chunk.setBlockState(at, state, 0));
            return true;
        }
        return false;
    }
    private static boolean netherRock(BlockState state) {
        return state.is(Blocks.NETHERRACK) || state.is(Blocks.BASALT) || state.is(Blocks.BLACKSTONE);
    }
    /**
     * Returns the first nether-rock block with air above, trying offsets 0, -1, +1 and -2 from the
     * reference, or null if none qualifies.
     */
    private static BlockPos vaultFoot(ChunkAccess chunk, BlockPos reference) {
        for (int dy : new int[]{0, -1, 1, -2}) {
            BlockPos at = reference.offset(0, dy, 0);
            if (netherRock(chunk.getBlockState(at)) && chunk.getBlockState(at.above()).isAir()) return at;
        }
        return null;
    }

    /**
     * Adds one small frame at the centre column of one chunk in nine. It runs before FEATURES and
     * follows the same skip rules as apply.
     */
    public static void finish(ChunkAccess chunk, WorldGenRegion region) {
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)
                || LinkedTerrain.hasStructures(chunk) || !present(chunk)) return;
        ChunkPos cp = chunk.getPos();
        int x = cp.getMinBlockX() + 8, z = cp.getMinBlockZ() + 8;
        long h = ProgressBiomes.mix(region.getSeed() ^ x * 31L ^ z * 73L ^ 0x4c6976696e67L);
        if (Math.floorMod(h, 9) != 0) return;
        // Scans down through the column for the first solid block with air above, in a biome whose
        // name is in LivingBiomes.IDS. The scan keeps 12 blocks from the top and 20 from the
        // bottom.
        for (int y = Math.min(110, chunk.getMaxY() - 12); y >= Math.max(30, chunk.getMinY() + 20); y--) {
            BlockPos p = new BlockPos(x, y, z);
            String biome = name(chunk, p);
            if (!LivingBiomes.IDS.contains(biome) || !chunk.getBlockState(p).isSolid()
                    || !chunk.getBlockState(p.above()).isAir()) continue;
            LinkedHashMap<BlockPos, BlockState> plan = new LinkedHashMap<>();
            BlockState material = (biome.equals("suspended_vaults")
                    ? Blocks.POLISHED_BASALT
                    : biome.equals("hollow_horizon_islands") ? Blocks.END_STONE_BRICKS : Blocks.SMOOTH_SANDSTONE)
                    .defaultBlockState();
            // The legs are 2 or 3 blocks tall. They stand at x-2 and x+2, on solid feet that sit
            // at the same height as the found block.
            int height = 2 + (int) (h >>> 12 & 1);
            boolean supported = true;
            for (int side : new int[]{-2, 2}) {
                BlockPos foot = p.offset(side, 0, 0);
                if (!chunk.getBlockState(foot).isSolid()) { supported = false; break; }
                for (int n = 1; n <= height; n++) plan.put(foot.above(n), material);
            }
            if (!supported) continue;
            // A lintel block caps the west half at leg height. On even hashes, one more block sits
            // at x+1, one block higher.
            plan.put(p.offset(-1, height, 0), material);
            if ((h & 1) == 0) plan.put(p.offset(1, height + 1, 0), material);
            for (BlockPos q : plan.keySet())
                if (!chunk.getBlockState(q).isAir() || !chunk.getBlockState(q).getFluidState().isEmpty())
                { supported = false; break; }
            if (!supported) continue;
            plan.forEach((q, s) -> chunk.setBlockState(q, s, 0));
            chunk.markUnsaved();
            Heightmap.primeHeightmaps(chunk, EnumSet.allOf(Heightmap.Types.class));
            return;
        }
    }

    /**
     * Uses maybeHas on each non-null section's biome container to look for any braritec_rpg
     * biome whose path starts with living_.
     */
    private static boolean present(ChunkAccess chunk) {
        for (LevelChunkSection section : chunk.getSections())
            if (section != null && section.getBiomes().maybeHas(h -> h.unwrapKey().map(k ->
                    k.identifier().getNamespace().equals("braritec_rpg")
                            && k.identifier().getPath().startsWith("living_")).orElse(false)))
                return true;
        return false;
    }
    private static String name(ChunkAccess c, BlockPos p) {
        // Samples the noise biome in 4-block cells, so y is sampled at the same coarse scale as x
        // and z. The path is returned without its living_ prefix. Biomes outside the namespace, or
        // without a key, never equal any name the callers compare against.
        return c.getNoiseBiome(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2).unwrapKey()
                .map(k -> k.identifier().getNamespace().equals("braritec_rpg")
                        ? k.identifier().getPath().replaceFirst("^living_", "") : "").orElse("");
    }
    private LivingTerrain() {}
}
