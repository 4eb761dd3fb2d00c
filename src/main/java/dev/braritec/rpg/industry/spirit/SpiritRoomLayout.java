/*
 * Computes the full map of block positions to block states for one slot's expedition interior,
 * plus the iron-bar cells of its three gates, and caches that immutable result per slot. build
 * drives a private Builder in a fixed order: it stamps the four rooms, collects the corridor
 * footprints, then floors and walls them. It then adds a walled staging block at the origin and
 * overlays the gates, node markers and single accent blocks. Every write goes through Builder.set,
 * which converts slot-local coordinates with SpiritWorld.at and rejects anything outside
 * SpiritWorld.bounds, so one stray cell aborts the whole build. A later write at the same position
 * replaces the earlier state, and the map keeps the first insertion order, so the order of steps
 * in build decides what ends up in the world.
 */
package dev.braritec.rpg.industry.spirit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/** Fixed compact cross-shaped expedition interior. */
public final class SpiritRoomLayout {
    /**
     * Rooms are 11x11 squares centered on these slot-local x/z offsets. ARRIVAL and SANCTUM sit 20
     * blocks west and east of the origin, and NORTH and SOUTH sit 18 blocks along z. A room spans
     * x-5..x+5 and z-5..z+5, so ARRIVAL covers x -25..-15.
     */
    public enum Room {
        ARRIVAL(-20, 0), NORTH(0, -18), SOUTH(0, 18), SANCTUM(20, 0);

        public final int x, z;

        Room(
                int x,
                int z
        ) {
            this.x = x;
            this.z = z;
        }

        /**
         * Gives the room center at y 64, the first air layer above the floor at 63, converted
         * through SpiritWorld.at for the given slot.
         */
        public BlockPos center(int slot) {
            return SpiritWorld.at(slot, x, 64, z);
        }
    }

    /**
     * Result of build, with version always 1 here. blocks holds world positions in placement
     * order, and gates maps NORTH, SOUTH and SANCTUM to the iron-bar positions that close each
     * one.
     */
    public record Layout(
            int version,
            int slot,
            Map<BlockPos, BlockState> blocks,
            Map<Room, List<BlockPos>> gates
    ) {
        public Layout {
            // Both maps are copied before wrapping, so later changes to the builder's map or to
            // the gate lists passed in cannot reach a cached Layout; the LinkedHashMap copy keeps
            // placement order.
            blocks = Collections.unmodifiableMap(new LinkedHashMap<>(blocks));
            EnumMap<Room, List<BlockPos>> copy = new EnumMap<>(Room.class);
            gates.forEach((r, p) -> copy.put(r, List.copyOf(p)));
            gates = Collections.unmodifiableMap(copy);
        }
    }

    /**
     * Keyed by slot. ConcurrentHashMap.computeIfAbsent builds each slot at most once, and stores
     * nothing if build throws, so the next create retries. Node positions from AstralRuntime are
     * therefore read only on that first successful build.
     */
    private static final Map<Integer, Layout> CACHE = new ConcurrentHashMap<>();

    public static Layout create(int slot) {
        return CACHE.computeIfAbsent(slot, SpiritRoomLayout::build);
    }

    private static Layout build(int slot) {
        Builder builder = new Builder(slot);
        // Rooms go first so finishCorridors, which runs after them, can cut doorways through room
        // walls. The first segment covers x -15..-8, and x -15 is ARRIVAL's east wall, which
        // becomes floor, air at 64..67 and tiles at 68.
        for (Room room : Room.values()) builder.room(room);
        // Each sign traces one half of the loop: east from ARRIVAL to x -9, along x -9 to z ±18,
        // into NORTH or SOUTH from the west, out its east side at x 6, back along x 9 to z 0, and
        // east into SANCTUM. The two z 0 segments do not depend on sign and are added twice; the
        // passage set keeps one copy.
        for (int sign : new int[]{-1, 1}) {
            builder.corridor(-14, 0, -9, 0);
            builder.corridor(-9, 0, -9, sign * 18);
            builder.corridor(-9, sign * 18, -6, sign * 18);
            builder.corridor(6, sign * 18, 9, sign * 18);
            builder.corridor(9, sign * 18, 9, 0);
            builder.corridor(9, 0, 14, 0);
        }
        // Must come after every corridor call, since the rim is derived from the finished passage
        // set.
        builder.finishCorridors();
        // The staging block at x,z -2..2 lies clear of every room square and corridor, so it
        // overwrites nothing placed so far.
        builder.staging();

        EnumMap<Room, List<BlockPos>> gates = new EnumMap<>(Room.class);
        // The NORTH and SOUTH gates sit across the x -9 leg at z -7 and z 7. Each is three bars
        // wide (x -10..-8, the corridor's full width) and four high (y 64..67, the passage's air),
        // giving 12 cells recorded in x-then-y order. EAST/WEST connections join the bars along x.
        for (Room room : List.of(Room.NORTH, Room.SOUTH)) {
            int sign = room == Room.NORTH ? -1 : 1;
            ArrayList<BlockPos> cells = new ArrayList<>();
            for (int x = -10; x <= -8; x++)
                for (int y = 64; y <= 67; y++) {
                    BlockPos at = SpiritWorld.at(slot, x, y, sign * 7);
                    builder.set(
                            x,
                            y,
                            sign * 7,
                            Blocks.IRON_BARS.defaultBlockState()
                                    .setValue(BlockStateProperties.EAST, true)
                                    .setValue(BlockStateProperties.WEST, true)
                    );
                    cells.add(at);
                }
            gates.put(room, List.copyOf(cells));
        }
        // The SANCTUM gate spans z -1..1 at x 13 on the last z 0 segment, two blocks before the
        // room wall at x 15. Its bars are joined north and south, and it also has 12 cells.
        ArrayList<BlockPos> finalGate = new ArrayList<>();
        for (int z = -1; z <= 1; z++)
            for (int y = 64; y <= 67; y++) {
                builder.set(
                        13,
                        y,
                        z,
                        Blocks.IRON_BARS.defaultBlockState()
                                .setValue(BlockStateProperties.NORTH, true)
                                .setValue(BlockStateProperties.SOUTH, true)
                );
                finalGate.add(SpiritWorld.at(slot, 13, y, z));
            }
        gates.put(Room.SANCTUM, List.copyOf(finalGate));

        int markIndex = 0;
        // Each node position from AstralRuntime is made slot-local by subtracting the slot origin.
        // It then gets a chiseled blackstone block with a lit candle above. The candle count
        // follows iteration order, so the first node shows one candle and the second two.
        for (BlockPos mark : AstralRuntime.nodes(slot)) {
            BlockPos local = mark.subtract(SpiritWorld.at(slot, 0, 0, 0));
            builder.set(
                    local.getX(),
                    local.getY(),
                    local.getZ(),
                    Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
            );
            builder.set(
                    local.getX(),
                    local.getY() + 1,
                    local.getZ(),
                    Blocks.CANDLE.defaultBlockState()
                            .setValue(BlockStateProperties.CANDLES, ++markIndex)
                            .setValue(BlockStateProperties.LIT, true)
            );
        }
        // Single accents are set last so they replace what the earlier steps placed: an amethyst
        // block on SOUTH's center at y 64, and a lodestone in the staging floor at the origin. The
        // middle of the chiseled floor patch in ARRIVAL and SANCTUM is set again to the same
        // block.
        builder.set(0, 64, 18, Blocks.AMETHYST_BLOCK.defaultBlockState());
        builder.set(0, 63, 0, Blocks.LODESTONE.defaultBlockState());
        builder.set(-20, 63, 0, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        builder.set(20, 63, 0, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        return new Layout(1, slot, builder.blocks, gates);
    }

    /**
     * Collects placements for one slot. blocks holds final states by world position. passages
     * holds corridor footprint cells as x/z pairs with y fixed at 0, which finishCorridors expands
     * into floor, air and ceiling.
     */
    private static final class Builder {
        final int slot;
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final Set<BlockPos> passages = new LinkedHashSet<>();

        Builder(int slot) {
            this.slot = slot;
            SpiritWorld.core(slot);
        }

        void set(
                int x,
                int y,
                int z,
                BlockState value
        ) {
            BlockPos at = SpiritWorld.at(slot, x, y, z);
            // The test uses the block's center point, so a cell counts as inside when its center
            // lies in the slot's bounds. A failure throws and ends build with nothing cached.
            if (!SpiritWorld.bounds(slot).contains(Vec3.atCenterOf(at)))
                throw new IllegalArgumentException("Room layout bounds");
            blocks.put(at, value);
        }

        void box(
                int x,
                int y,
                int z,
                int x2,
                int y2,
                int z2,
                Block block
        ) {
            // Both ends are inclusive and each lower corner must not exceed the upper one, or
            // nothing is placed; box(-2,64,-2,2,68,2) sets 5*5*5 = 125 cells.
            for (int xx = x; xx <= x2; xx++)
                for (int yy = y; yy <= y2; yy++)
                    for (int zz = z; zz <= z2; zz++) set(xx, yy, zz, block.defaultBlockState());
        }

        void room(Room room) {
            // Floor at 63, air 64..70 and ceiling at 71 come first, and the walls then overwrite
            // the edges of that air. The z walls cover only x-4..x+4 because the x walls already
            // filled the corners.
            box(
                    room.x - 5,
                    63,
                    room.z - 5,
                    room.x + 5,
                    63,
                    room.z + 5,
                    Blocks.PURPUR_BLOCK
            );
            box(
                    room.x - 5,
                    64,
                    room.z - 5,
                    room.x + 5,
                    70,
                    room.z + 5,
                    Blocks.AIR
            );
            box(
                    room.x - 5,
                    71,
                    room.z - 5,
                    room.x + 5,
                    71,
                    room.z + 5,
                    Blocks.PURPUR_BLOCK
            );
            box(
                    room.x - 5,
                    64,
                    room.z - 5,
                    room.x - 5,
                    70,
                    room.z + 5,
                    Blocks.DEEPSLATE_BRICKS
            );
            box(
                    room.x + 5,
                    64,
                    room.z - 5,
                    room.x + 5,
                    70,
                    room.z + 5,
                    Blocks.DEEPSLATE_BRICKS
            );
            box(
                    room.x - 4,
                    64,
                    room.z - 5,
                    room.x + 4,
                    70,
                    room.z - 5,
                    Blocks.DEEPSLATE_BRICKS
            );
            box(
                    room.x - 4,
                    64,
                    room.z + 5,
                    room.x + 4,
                    70,
                    room.z + 5,
                    Blocks.DEEPSLATE_BRICKS
            );
            // Corner pillars stand one block in from each corner, with amethyst at 64..67 topped
            // by a sea lantern at 68.
            for (int dx : new int[]{-4, 4})
                for (int dz : new int[]{-4, 4}) {
                    box(
                            room.x + dx,
                            64,
                            room.z + dz,
                            room.x + dx,
                            67,
                            room.z + dz,
                            Blocks.AMETHYST_BLOCK
                    );
                    set(
                            room.x + dx,
                            68,
                            room.z + dz,
                            Blocks.SEA_LANTERN.defaultBlockState()
                    );
                }
            // A 3x3 patch of chiseled blackstone replaces the purpur at the center of the floor.
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    set(
                            room.x + dx,
                            63,
                            room.z + dz,
                            Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                    );
                }
        }

        /**
         * Lays a purpur floor and a solid 5x5x5 block of bricks, hollows its 3x3 core at 64..67,
         * then replaces the middle of the roof with amethyst and its center with a sea lantern. No
         * opening is cut in its walls here.
         */
        void staging() {
            box(
                    -2,
                    63,
                    -2,
                    2,
                    63,
                    2,
                    Blocks.PURPUR_BLOCK
            );
            box(
                    -2,
                    64,
                    -2,
                    2,
                    68,
                    2,
                    Blocks.DEEPSLATE_BRICKS
            );
            box(
                    -1,
                    64,
                    -1,
                    1,
                    67,
                    1,
                    Blocks.AIR
            );
            box(
                    -1,
                    68,
                    -1,
                    1,
                    68,
                    1,
                    Blocks.AMETHYST_BLOCK
            );
            set(
                    0,
                    68,
                    0,
                    Blocks.SEA_LANTERN.defaultBlockState()
            );
        }

        void corridor(
                int x1,
                int z1,
                int x2,
                int z2
        ) {
            // Only axis-aligned segments are accepted; a pair such as (0,0)-(3,3) throws.
            if (x1 != x2 && z1 != z2) throw new IllegalArgumentException("Short straight passage");
            // dx and dz are unit steps (-1, 0 or 1), and length is the Manhattan distance, which
            // for a straight segment is the step count. corridor(-9,0,-9,-18) gives dx 0, dz -1
            // and length 18.
            int dx = Integer.compare(
                    x2,
                    x1
            ), dz = Integer.compare(
                    z2,
                    z1
            ), length = Math.abs(x2 - x1) + Math.abs(z2 - z1);
            // Each of the length+1 centers adds its 3x3 neighborhood, making the passage three
            // wide and one cell longer at each end; (-9,0)-(-9,-18) yields x -10..-8, z -19..1.
            for (int n = 0; n <= length; n++)
                for (int du = -1; du <= 1; du++)
                    for (int dv = -1; dv <= 1; dv++) passages.add(new BlockPos(
                            x1 + n * dx + du,
                            0,
                            z1 + n * dz + dv
                    ));
        }

        /**
         * True when p's x/z lies within any room's 11x11 square, walls included; y is ignored.
         */
        boolean roomFootprint(BlockPos p) {
            for (Room r : Room.values())
                if (Math.abs(p.getX() - r.x) <= 5 && Math.abs(p.getZ() - r.z) <= 5) return true;
            return false;
        }

        void finishCorridors() {
            // The rim is every horizontal neighbor of a passage cell that is neither a passage
            // cell nor inside a room square. Corridors therefore get walls where they run free but
            // never add walls inside rooms.
            LinkedHashSet<BlockPos> rim = new LinkedHashSet<>();
            for (BlockPos p : passages)
                for (int x = -1; x <= 1; x++)
                    for (int z = -1; z <= 1; z++) {
                        BlockPos neighbor = p.offset(
                                x,
                                0,
                                z
                        );
                        if (!passages.contains(neighbor) && !roomFootprint(neighbor)) rim.add(neighbor);
                    }
            // Rim cells become floor plus brick walls up to 68. Rim and passages are disjoint, so
            // these two loops never overwrite each other, but the passage loop does overwrite room
            // walls where it enters a room square.
            for (BlockPos p : rim) {
                set(
                        p.getX(),
                        63,
                        p.getZ(),
                        Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                );
                box(
                        p.getX(),
                        64,
                        p.getZ(),
                        p.getX(),
                        68,
                        p.getZ(),
                        Blocks.DEEPSLATE_BRICKS
                );
            }
            // Passage cells get floor at 63, four air blocks and tiles at 68, so corridors are
            // lower than rooms, whose ceiling is at 71.
            for (BlockPos p : passages) {
                set(
                        p.getX(),
                        63,
                        p.getZ(),
                        Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                );
                box(
                        p.getX(),
                        64,
                        p.getZ(),
                        p.getX(),
                        67,
                        p.getZ(),
                        Blocks.AIR
                );
                set(
                        p.getX(),
                        68,
                        p.getZ(),
                        Blocks.DEEPSLATE_TILES.defaultBlockState()
                );
            }
        }
    }

    private SpiritRoomLayout() {
    }
}
