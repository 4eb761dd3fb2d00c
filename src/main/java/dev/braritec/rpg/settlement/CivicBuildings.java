/*
 * Checks whether a bed lies in a usable enclosed room and whether civic sites still stand. A
 * breadth-first flood fill starts at the bed and walks horizontally through open cells. It
 * requires a floor under each cell and a roof above it, collects beds, notes doors, and stops with
 * a reason code at the first edge or limit it hits. Results are cached per level and bed position
 * for 40 game ticks, and invalidate drops a whole level's cache. intact picks the room test or the
 * roof test according to the site kind.
 */
package dev.braritec.rpg.settlement;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CivicBuildings {
    private CivicBuildings() {
    }

    /**
     * Maps the foot half of a bed to its head by stepping one block in the bed's facing direction.
     * Any other block, or an unloaded chunk, returns the position unchanged, so both halves of a
     * bed resolve to the same head position.
     */
    public static BlockPos bedHead(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return pos;
        }
        BlockState s = level.getBlockState(pos);
        return s.getBlock() instanceof BedBlock && s.getValue(BedBlock.PART) == BedPart.FOOT
                ? pos.relative(s.getValue(BedBlock.FACING))
                : pos;
    }

    /**
     * Scans from 2 to 8 blocks above for a block whose collision shape spans at least half a block
     * on both X and Z. A shape narrower than that on either axis is passed over. An unloaded chunk
     * on the way counts as no roof.
     */
    public static boolean roof(ServerLevel level, BlockPos pos) {
        for (int y = 2; y <= 8; y++) {
            BlockPos p = pos.above(y);
            if (!level.hasChunkAt(p)) {
                return false;
            }
            VoxelShape shape = level.getBlockState(p).getCollisionShape(level, p);
            if (!shape.isEmpty()
                    && shape.max(Direction.Axis.X) - shape.min(Direction.Axis.X) >= 0.5
                    && shape.max(Direction.Axis.Z) - shape.min(Direction.Axis.Z) >= 0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats a door, or any block whose collision reaches at least 0.95 high, as a wall. Beds
     * never block, so the fill passes through them and counts them.
     */
    private static boolean wall(ServerLevel l, BlockPos p) {
        BlockState s = l.getBlockState(p);
        if (s.getBlock() instanceof BedBlock) {
            return false;
        }
        VoxelShape shape = s.getCollisionShape(l, p);
        return s.getBlock() instanceof DoorBlock || !shape.isEmpty()
                && shape.max(Direction.Axis.Y) >= 0.95;
    }

    public record Diagnosis(Room room, String reason, BlockPos position) {
        public Component message() {
            return Component.translatable("colony.braritec_rpg.housing." + reason, position.toShortString());
        }
    }

    public record Room(Set<BlockPos> beds, int floorArea) {
    }

    public static Room room(ServerLevel level, BlockPos bed) {
        return diagnose(level, bed).room();
    }

    private record Cached(long until, Diagnosis result) {
    }

    /**
     * The WeakHashMap keys let a level's entry disappear once the level is no longer strongly
     * referenced elsewhere.
     */
    private static final Map<ServerLevel, Map<BlockPos, Cached>> CACHE = new WeakHashMap<>();

    public static void invalidate(ServerLevel level) {
        CACHE.remove(level);
    }

    public static Diagnosis diagnose(ServerLevel level, BlockPos bed) {
        Map<BlockPos, Cached> map = CACHE.computeIfAbsent(level, k -> new HashMap<>());
        Cached old = map.get(bed);
        // A cached result is reused only while its expiry tick is still later than the current
        // game time.
        if (old != null && old.until() > level.getGameTime()) {
            return old.result();
        }
        Diagnosis result = analyze(level, bed);
        // Clears the whole map instead of evicting single entries, which keeps each level to
        // roughly 2048 cached beds.
        if (map.size() > 2048) {
            map.clear();
        }
        // immutable() keeps a mutable position from the caller from changing the key after
        // insertion.
        map.put(bed.immutable(), new Cached(level.getGameTime() + 40, result));
        return result;
    }

    private static Diagnosis analyze(ServerLevel level, BlockPos bed) {
        if (!level.hasChunkAt(bed)) {
            return new Diagnosis(null, "unloaded", bed);
        }
        if (level.getBlockState(bed).is(Blocks.STRAW_BED)) {
            return new Diagnosis(null, "temporary_bed", bed);
        }
        if (!(level.getBlockState(bed).getBlock() instanceof BedBlock)) {
            return new Diagnosis(null, "need_bed", bed);
        }
        var seen = new HashSet<BlockPos>();
        var queue = new ArrayDeque<BlockPos>();
        var beds = new HashSet<BlockPos>();
        queue.add(bed.immutable());
        boolean door = false;
        while (!queue.isEmpty()) {
            BlockPos p = queue.removeFirst();
            // A cell can be queued several times from different neighbours, and only its first
            // visit is processed.
            if (!seen.add(p)) {
                continue;
            }
            if (!level.hasChunkAt(p)) {
                return new Diagnosis(null, "unloaded", p);
            }
            // Caps the room at 196 cells and at 12 blocks from the bed on X and Z. A leak into
            // open terrain soon exceeds these limits and is reported as open_boundary at the cell
            // reached; the 197th cell already fails.
            if (seen.size() > 196
                    || Math.abs(p.getX() - bed.getX()) > 12
                    || Math.abs(p.getZ() - bed.getZ()) > 12) {
                return new Diagnosis(null, "open_boundary", p);
            }
            // The block beneath must have a collision shape at least 0.5 high; anything thinner,
            // or nothing, is missing_floor.
            VoxelShape support = level.getBlockState(p.below()).getCollisionShape(level, p.below());
            if (support.isEmpty() || support.max(Direction.Axis.Y) < 0.5) {
                return new Diagnosis(null, "missing_floor", p);
            }
            if (!roof(level, p)) {
                return new Diagnosis(null, "missing_roof", p);
            }
            BlockState state = level.getBlockState(p);
            if (state.getBlock() instanceof BedBlock) {
                beds.add(bedHead(level, p));
            }
            // A door neighbour is recorded but never walked into, so the room ends at the door.
            // Every non-wall neighbour, including bed halves, joins the queue.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = p.relative(d);
                if (!level.hasChunkAt(next)) {
                    return new Diagnosis(null, "unloaded", next);
                }
                if (level.getBlockState(next).getBlock() instanceof DoorBlock) {
                    door = true;
                } else if (!wall(level, next)) {
                    queue.add(next);
                }
            }
        }
        if (!door) {
            return new Diagnosis(null, "need_door", bed);
        }
        // A room needs at least 6 cells. The door check runs first, so a small room without a door
        // reports need_door.
        if (seen.size() < 6) {
            return new Diagnosis(null, "too_small", bed);
        }
        // floorArea is the number of visited cells, and the beds set holds head positions only.
        return new Diagnosis(new Room(Set.copyOf(beds), seen.size()), "ready", bed);
    }

    public static boolean intact(ServerLevel level, CivicSite site) {
        if (!level.hasChunkAt(site.pos()) || !site.kind().matches(level.getBlockState(site.pos()))) {
            return false;
        }
        return switch (site.kind()) {
            // A house is intact only while its bed still yields a room; every failed diagnosis
            // carries a null room.
            case HOUSE -> room(level, site.pos()) != null;
            case BANK, TAVERN, AUCTION -> roof(level, site.pos());
            default -> true;
        };
    }
}
