/*
 * Decides whether two rail blocks are joined by track, using a breadth-first search over rail
 * pieces whose ends meet at matching heights. ends lists each rail shape's two exits with a rise
 * of 0 or 1, and trace walks from start toward target, recording each block's predecessor so a
 * found path can be rebuilt. Results tell a real gap apart from track running into unloaded chunks
 * and from searches cut off at MAX_TRACK blocks.
 */
package dev.braritec.rpg.industry.rail;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;

public final class RailNetwork {
    /**
     * Most rail blocks a search may mark as seen before giving up with LIMIT.
     */
    public static final int MAX_TRACK = 2048;

    public enum Result { CONNECTED, BROKEN, UNLOADED, LIMIT }

    public record Trace(Result result, List<BlockPos> rails) {
        public Trace { rails = List.copyOf(rails); }
    }

    /**
     * One exit of a rail piece: its side and whether that side sits one block higher.
     */
    private record End(Direction direction, int rise) {}

    private static List<End> ends(RailShape shape) {
        return switch (shape) {
            case NORTH_SOUTH -> pair(Direction.NORTH, 0, Direction.SOUTH, 0);
            case EAST_WEST -> pair(Direction.EAST, 0, Direction.WEST, 0);
            // Ascending shapes rise toward the named side, so that end gets rise 1 and the
            // opposite end 0.
            case ASCENDING_EAST -> pair(Direction.EAST, 1, Direction.WEST, 0);
            case ASCENDING_WEST -> pair(Direction.EAST, 0, Direction.WEST, 1);
            case ASCENDING_NORTH -> pair(Direction.NORTH, 1, Direction.SOUTH, 0);
            case ASCENDING_SOUTH -> pair(Direction.NORTH, 0, Direction.SOUTH, 1);
            case SOUTH_EAST -> pair(Direction.SOUTH, 0, Direction.EAST, 0);
            case SOUTH_WEST -> pair(Direction.SOUTH, 0, Direction.WEST, 0);
            case NORTH_EAST -> pair(Direction.NORTH, 0, Direction.EAST, 0);
            case NORTH_WEST -> pair(Direction.NORTH, 0, Direction.WEST, 0);
        };
    }

    private static List<End> pair(Direction first, int firstRise, Direction second, int secondRise) {
        return List.of(new End(first, firstRise), new End(second, secondRise));
    }

    public static Result inspect(ServerLevel level, BlockPos start, BlockPos target) {
        return trace(level, start, target).result();
    }

    public static Trace trace(ServerLevel level, BlockPos start, BlockPos target) {
        if (
                !level.hasChunkAt(start) || !level.hasChunkAt(target)
        ) return new Trace(Result.UNLOADED, List.of());
        // Both endpoints must be rails; otherwise the answer is BROKEN without searching.
        if (!BaseRailBlock.isRail(level, start) || !BaseRailBlock.isRail(level, target))
            return new Trace(Result.BROKEN, List.of());
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        HashMap<BlockPos, BlockPos> previous = new HashMap<>();
        queue.add(start);
        seen.add(start);
        boolean unloaded = false;
        while (!queue.isEmpty()) {
            BlockPos at = queue.remove();
            if (at.equals(target)) {
                ArrayList<BlockPos> path = new ArrayList<>();
                // Follows predecessor links back to start, which has none, then reverses;
                // breadth-first order makes this a path with the fewest rail steps.
                for (BlockPos q = at; q != null; q = previous.get(q)) path.add(q);
                Collections.reverse(path);
                return new Trace(Result.CONNECTED, path);
            }
            BlockState state = level.getBlockState(at);
            if (!(state.getBlock() instanceof BaseRailBlock rail)) continue;
            for (End end : ends(state.getValue(rail.getShapeProperty()))) {
                // The neighbouring rail may sit at the end's height or one block below it.
                for (int lower = 0; lower <= 1; lower++) {
                    // Example: a flat east-going rail at y 64 probes the east neighbour at y 64
                    // and y 63; an ASCENDING_WEST rail at y 63 joins, because its west end at 63 +
                    // 1 meets 64 + 0.
                    BlockPos next = at.relative(end.direction()).above(end.rise() - lower);
                    if (!level.hasChunkAt(next)) {
                        // An unloaded neighbour is noted but skipped, so the search still finishes
                        // over loaded track.
                        unloaded = true;
                        continue;
                    }
                    BlockState other = level.getBlockState(next);
                    if (!(other.getBlock() instanceof BaseRailBlock nextRail)) continue;
                    // The two pieces must face each other and their ends must meet at one height,
                    // which rejects rails that merely lie side by side.
                    boolean joined = ends(other.getValue(nextRail.getShapeProperty())).stream()
                            .anyMatch(e -> e.direction() == end.direction().getOpposite()
                                    && next.getY() + e.rise() == at.getY() + end.rise());
                    if (joined && !seen.contains(next)) {
                        // Checked before adding, so at most MAX_TRACK positions are ever marked
                        // seen.
                        if (seen.size() >= MAX_TRACK) return new Trace(Result.LIMIT, List.of());
                        seen.add(next);
                        previous.put(next, at);
                        queue.add(next);
                    }
                }
            }
        }
        // Target never reached: if any neighbour was unloaded the gap may lie there, so UNLOADED
        // takes precedence over BROKEN.
        return new Trace(unloaded ? Result.UNLOADED : Result.BROKEN, List.of());
    }

    private RailNetwork() {}
}
