/*
 * Defines the block layouts of the two monument modes as offsets from the monument position,
 * choosing blocks by beacon or conduit variant, and checks them against the world. plan() is the
 * single source of the layouts: missing() and materials() both derive from it, so a layout change
 * updates progress and material lists together.
 */
package dev.braritec.rpg.industry.monument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FlowerPotBlock;

public final class MonumentPlans {
    public record Piece(BlockPos offset, Block block) {}

    /**
     * Any mode outside 1..2 gives an empty plan. Mode 1 places a base and a light at each of the
     * four corners (±3, ±3), 8 pieces in all. Mode 2 has a ring one level down where the larger of
     * |x| and |z| is 3, which is 49 minus 25, or 24 positions, plus four corner pieces at level 0,
     * 28 pieces in all.
     */
    public static List<Piece> plan(boolean beacon, int mode) {
        if (mode < 1 || mode > 2) return List.of();
        List<Piece> out = new ArrayList<>();
        if (mode == 1) {
            for (int x : new int[]{-3, 3}) for (int z : new int[]{-3, 3}) {
                out.add(new Piece(new BlockPos(x, 0, z), beacon ? Blocks.CHISELED_STONE_BRICKS : Blocks.PRISMARINE_BRICKS));
                out.add(new Piece(new BlockPos(x, 1, z), beacon ? Blocks.LANTERN : Blocks.SEA_LANTERN));
            }
        } else {
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++)
                if (Math.max(Math.abs(x), Math.abs(z)) == 3) out.add(new Piece(new BlockPos(x, -1, z), beacon ? Blocks.STONE_BRICKS : Blocks.PRISMARINE_BRICKS));
            for (int x : new int[]{-3, 3}) for (int z : new int[]{-3, 3}) out.add(new Piece(new BlockPos(x, 0, z), beacon ? Blocks.FLOWER_POT : Blocks.SEA_LANTERN));
        }
        return List.copyOf(out);
    }

    /**
     * The loaded-chunk test runs first, so block state is only read for loaded positions.
     */
    public static List<Piece> missing(ServerLevel l, BlockPos at, boolean beacon, int mode) {
        // Unloaded positions count as missing; any potted variant satisfies a flower pot piece.
        return plan(beacon, mode).stream().filter(p -> !l.hasChunkAt(at.offset(p.offset())) || (p.block() == Blocks.FLOWER_POT
                ? !(l.getBlockState(at.offset(p.offset())).getBlock() instanceof FlowerPotBlock)
                : !l.getBlockState(at.offset(p.offset())).is(p.block()))).toList();
    }

    /**
     * Insertion order follows the plan's first appearance of each block; for example, mode 2
     * beacon gives stone bricks 24 then flower pot 4, and mode 1 conduit gives prismarine bricks 4
     * and sea lantern 4.
     */
    public static Map<Block, Integer> materials(boolean beacon, int mode) {
        var out = new LinkedHashMap<Block, Integer>();
        for (var p : plan(beacon, mode)) out.merge(p.block(), 1, Integer::sum);
        return out;
    }

    private MonumentPlans() {}
}
