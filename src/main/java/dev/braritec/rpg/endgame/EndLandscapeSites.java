/*
 * Places fixed block builds at a chunk's centre column in the End. One is a levelled sanctuary
 * podium with a generator block and arena fixtures. The other is a single landmark whose shape
 * depends on the ecosystem. Each builder first checks the ground, then records every target block
 * in an insertion-ordered plan map and passes the plan to apply. apply runs all of its checks
 * before any block is written. The unclaimed predicate is handed to every permission check.
 * sanctuary returns the generator position or null, and landmark returns whether it built.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.industry.living.LivingArenaFixtureEntity;
import dev.braritec.rpg.industry.living.LivingArenaFixtures;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/** Builds small sanctuaries and landmarks into loaded End chunks. */
public final class EndLandscapeSites {
    private EndLandscapeSites() {
    }

    /**
     * Samples the 9x9 top surface around the chunk centre and rejects the site if any column's top
     * block is not writable End stone or if the heights differ by more than six. It then fills the
     * ground to a flat floor one block above the highest column and decorates around a generator.
     * Returns the generator position, or null on any rejection.
     */
    public static BlockPos sanctuary(ServerLevel level, LevelChunk chunk, EndEcosystem ecosystem, boolean convergence,
            Predicate<BlockPos> unclaimed) {
        // The centre is the chunk minimum plus 8, so offsets -4..4 cover local 4..12 and the whole
        // podium stays inside this chunk, which apply requires.
        int x = chunk.getPos().getMinBlockX() + 8;
        int z = chunk.getPos().getMinBlockZ() + 8;
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        int[][] ground = new int[9][9];
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // WORLD_SURFACE height is the topmost block of the column, and that block itself
                // must be End stone.
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x + dx, z + dz);
                var support = new BlockPos(x + dx, y, z + dz);
                if (!chunk.getBlockState(support).is(Blocks.END_STONE)
                        || !EndPlacementSafety.writable(level, support, unclaimed)) {
                    return null;
                }
                // Indices are shifted by 4 so offsets -4..4 map to 0..8.
                ground[dx + 4][dz + 4] = y;
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        // The podium may only level out modest bumps in the ground.
        if (highest - lowest > 6) {
            return null;
        }
        // The floor layer sits at highest + 1, and the generator and the three air rows checked
        // below sit at highest + 2 to highest + 4; e.g. ground between 64 and 68 gives a floor at
        // 69 and a generator at 70.
        BlockPos center = new BlockPos(x, highest + 2, z);
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        // Convergence overrides the ecosystem palette with purpur and obsidian; the switch
        // expressions have no default, so every EndEcosystem constant must have a case here.
        var primary = (convergence ? Blocks.PURPUR_BLOCK : switch (ecosystem) {
            case CHORUS_WILDS -> Blocks.END_STONE_BRICKS;
            case RESONANT_BARRENS -> Blocks.AMETHYST_BLOCK;
            case OBSIDIAN_REACHES -> Blocks.OBSIDIAN;
        }).defaultBlockState();
        var accent = (convergence ? Blocks.OBSIDIAN : switch (ecosystem) {
            case CHORUS_WILDS -> Blocks.PURPUR_PILLAR;
            case RESONANT_BARRENS -> Blocks.AMETHYST_BLOCK;
            case OBSIDIAN_REACHES -> Blocks.CRYING_OBSIDIAN;
        }).defaultBlockState();
        // Fill the ground up to a flat floor instead of leaving the podium over an arbitrary slope.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Columns already at the highest level skip this loop; a column at 64 with highest
                // 68 gets End stone at 65 through 68.
                for (int y = ground[dx + 4][dz + 4] + 1; y <= highest; y++) {
                    plan.put(new BlockPos(x + dx, y, z + dz), Blocks.END_STONE.defaultBlockState());
                }
                // The outer ring, where either offset is ±4, uses the accent and the inner 7x7
                // uses the primary block.
                plan.put(center.offset(dx, -1, dz),
                        Math.abs(dx) == 4 || Math.abs(dz) == 4 ? accent : primary);
                // The three rows above the floor are checked for air while planning because apply
                // only checks positions that are in the plan, and most of this space stays empty.
                for (int y = 0; y <= 2; y++) {
                    if (!chunk.getBlockState(center.offset(dx, y, dz)).isAir()) {
                        return null;
                    }
                }
            }
        }
        // Chorus and convergence sites get four accent corner posts seven high at (±4, ±4), with a
        // primary lintel at y 6 along z = -4 and z = 4 whose ends at dx ±3 meet the posts.
        if (convergence || ecosystem == EndEcosystem.CHORUS_WILDS) {
            for (int dz : new int[] { -4, 4 }) {
                for (int dx : new int[] { -4, 4 }) {
                    for (int y = 0; y <= 6; y++) {
                        plan.put(center.offset(dx, y, dz), accent);
                    }
                }
                for (int dx = -3; dx <= 3; dx++) {
                    plan.put(center.offset(dx, 6, dz), primary);
                }
            }
        } else if (ecosystem == EndEcosystem.RESONANT_BARRENS) {
            // Resonant sites get four accent posts four high at (±3, ±3), each capped by budding
            // amethyst with two accent blocks stepping one inward; e.g. the post at (3, 3) gets
            // (2, 4, 3) and (3, 4, 2).
            for (int dx : new int[] { -3, 3 }) {
                for (int dz : new int[] { -3, 3 }) {
                    for (int y = 0; y <= 3; y++) {
                        plan.put(center.offset(dx, y, dz), accent);
                    }
                    plan.put(center.offset(dx, 4, dz), Blocks.BUDDING_AMETHYST.defaultBlockState());
                    plan.put(center.offset(dx - Integer.signum(dx), 4, dz), accent);
                    plan.put(center.offset(dx, 4, dz - Integer.signum(dz)), accent);
                }
            }
        } else {
            // Obsidian Reaches: two pylons at the back joined by a span.
            for (int dx : new int[] { -3, 3 }) {
                // Each pylon is nine blocks, y 0 to 8, primary with an accent top, and the span at
                // y 7 covers dx -2..2 so it touches both pylons.
                for (int y = 0; y < 9; y++) {
                    plan.put(center.offset(dx, y, 3), y == 8 ? accent : primary);
                }
            }
            for (int dx = -2; dx <= 2; dx++) {
                plan.put(center.offset(dx, 7, 3), primary);
            }
        }
        // Arena fixtures placed around the generator.
        for (var site : LivingArenaFixtures.END_SITES) {
            // A later put on an existing key replaces the state but keeps the first insertion
            // order, so fixtures, the side pillars and finally the generator win over any
            // structure block at the same offset.
            plan.put(center.offset(site.offset()), LivingArenaFixtures.block(site.kind()).defaultBlockState());
        }
        // Two primary pillars three high stand at x ±2, one block toward +z from the generator.
        for (int side : new int[] { -2, 2 }) {
            for (int y = 0; y < 3; y++) {
                plan.put(center.offset(side, y, 1), primary);
            }
        }
        plan.put(center, EndContent.generator().defaultBlockState());
        // If apply rejects the plan because of entities, non-air blocks, the chunk edge or
        // permissions, nothing has been placed and the site is abandoned.
        if (!apply(level, chunk, plan, unclaimed)) {
            return null;
        }
        // Fixture block entities exist only once their blocks are set, so linking them to the
        // centre must follow apply; positions without a LivingArenaFixtureEntity are skipped.
        for (var site : LivingArenaFixtures.END_SITES) {
            if (level.getBlockEntity(center.offset(site.offset())) instanceof LivingArenaFixtureEntity fixture) {
                fixture.authored(center);
            }
        }
        return center;
    }

    /**
     * Builds one ecosystem-specific landmark on the top block of the chunk's centre column and
     * returns false if that block is not writable End stone or if apply rejects the plan.
     */
    public static boolean landmark(ServerLevel level, LevelChunk chunk, EndEcosystem ecosystem,
            Predicate<BlockPos> unclaimed) {
        int x = chunk.getPos().getMinBlockX() + 8;
        int z = chunk.getPos().getMinBlockZ() + 8;
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
        BlockPos base = new BlockPos(x, y, z);
        if (!chunk.getBlockState(base).is(Blocks.END_STONE)
                || !EndPlacementSafety.writable(level, base, unclaimed)) {
            return false;
        }
        Map<BlockPos, BlockState> plan = new LinkedHashMap<>();
        switch (ecosystem) {
        case CHORUS_WILDS -> {
            // The chorus landmark is a pillar eight high plus two arms from h 5 to 11 whose offset
            // is min(3, h - 4): 1, 2, 3, then 3 from h 7 onward, so each arm leans out three
            // blocks and rises straight.
            for (int h = 1; h <= 8; h++) {
                plan.put(base.above(h), Blocks.PURPUR_PILLAR.defaultBlockState());
            }
            for (int side : new int[] { -1, 1 }) {
                for (int h = 5; h <= 11; h++) {
                    plan.put(base.offset(side * Math.min(3, h - 4), h, 0),
                            Blocks.PURPUR_PILLAR.defaultBlockState());
                }
            }
        }
        case RESONANT_BARRENS -> {
            for (int h = 1; h <= 3; h++) {
                plan.put(base.above(h), Blocks.AMETHYST_BLOCK.defaultBlockState());
            }
            for (int dx = -3; dx <= 3; dx++) {
                // The arch top follows a circle of radius 3: dx 0 gives 4 + 3 = 7, dx ±1 gives 4 +
                // round(2.83) = 7, dx ±2 gives 4 + round(2.24) = 6, and dx ±3 gives 4 + 0 = 4.
                int h = 4 + (int) Math.round(Math.sqrt(9 - dx * dx));
                plan.put(base.offset(dx, h, 0), Blocks.AMETHYST_BLOCK.defaultBlockState());
                // At the ends, where h is 4, the legs only add k = 3, reaching down to the
                // crossbar row.
                if (Math.abs(dx) == 3) {
                    for (int k = 3; k < h; k++) {
                        plan.put(base.offset(dx, k, 0), Blocks.AMETHYST_BLOCK.defaultBlockState());
                    }
                }
            }
            // The crossbar at y 3 joins the pillar top at dx 0 and the leg bottoms at dx ±3.
            for (int dx = -2; dx <= 2; dx++) {
                plan.put(base.offset(dx, 3, 0), Blocks.AMETHYST_BLOCK.defaultBlockState());
            }
        }
        case OBSIDIAN_REACHES -> {
            // The obsidian spire is 16 high with crying obsidian on top, flanked by obsidian
            // columns of 10 at x + 1 and 6 at x - 1.
            for (int h = 1; h <= 16; h++) {
                plan.put(base.above(h), h == 16
                        ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : Blocks.OBSIDIAN.defaultBlockState());
            }
            for (int h = 1; h <= 10; h++) {
                plan.put(base.offset(1, h, 0), Blocks.OBSIDIAN.defaultBlockState());
            }
            for (int h = 1; h <= 6; h++) {
                plan.put(base.offset(-1, h, 0), Blocks.OBSIDIAN.defaultBlockState());
            }
            for (int dx : new int[] { -1, 1 }) {
                // The flanking columns need End stone beneath them at base height, which is not
                // part of the plan, so apply would not check it.
                if (!chunk.getBlockState(base.offset(dx, 0, 0)).is(Blocks.END_STONE)) {
                    return false;
                }
            }
        }
        }
        return apply(level, chunk, plan, unclaimed);
    }

    /**
     * Fails if any living non-spectator entity is inside the plan's bounds, or if any planned
     * position is outside this chunk, outside build height, not air, or not writable. Only when
     * every check passes are the blocks set, with UPDATE_CLIENTS, which notifies clients without
     * neighbour updates.
     */
    private static boolean apply(ServerLevel level, LevelChunk chunk, Map<BlockPos, BlockState> plan,
            Predicate<BlockPos> unclaimed) {
        // orElseThrow relies on a non-empty plan, and both builders always add blocks before
        // calling this.
        var bounds = BoundingBox.encapsulatingPositions(plan.keySet()).orElseThrow();
        // BoundingBox maxima are inclusive, so adding 1 gives the exclusive AABB edge that covers
        // the whole last block.
        if (!level.getEntities((Entity) null, new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1, bounds.maxY() + 1, bounds.maxZ() + 1),
                entity -> entity.isAlive() && !entity.isSpectator()).isEmpty()) {
            return false;
        }
        for (BlockPos pos : plan.keySet()) {
            // The chunk check keeps writes inside the chunk being processed; the 9x9 podium and
            // landmark arms at most three blocks from centre fit within it.
            if (!chunk.getPos().equals(ChunkPos.containing(pos))
                    || !level.isInsideBuildHeight(pos)
                    || !chunk.getBlockState(pos).isAir()
                    || !EndPlacementSafety.writable(level, pos, unclaimed)) {
                return false;
            }
        }
        for (var entry : plan.entrySet()) {
            level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
        }
        return true;
    }
}
