/*
 * Gives each adventure slot its own region of one dimension, with slot centres 256 blocks apart
 * along x and z centred on 0. A Job builds one arena by queueing box fills in slot-relative
 * coordinates. Each tick it writes a bounded number of blocks at the slot offset. Fills run in the
 * order they were queued, so later fills overwrite earlier ones. The caller must keep calling tick
 * until it returns true.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.fortification.ArcaneGateBlock;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Per-slot coordinates and staged generation for the official adventures dimension. */
public final class AdventureWorld {
    public static final ResourceKey<Level> LEVEL = ResourceKey.create(Registries.DIMENSION, Identifier.parse("braritec_rpg:official_adventures"));

    public static boolean managed(Level level) { return level.dimension().equals(LEVEL); }
    /**
     * Slot 3 is centred at x 768, and slot 0 at x 0.
     */
    public static int center(int slot) { return slot * 256; }
    public static BlockPos at(int slot, int x, int y, int z) { return new BlockPos(center(slot) + x, y, z); }
    /**
     * Allows a horizontal half-width of 46 around the centre and heights 40 to 103. The Job clears
     * a slightly larger box, ±47 and up to 104.
     */
    public static boolean inside(int slot, BlockPos pos) { return Math.abs(pos.getX() - center(slot)) <= 46 && Math.abs(pos.getZ()) <= 46 && pos.getY() >= 40 && pos.getY() < 104; }

    /**
     * Checkpoints sit 6 blocks apart along x and alternate between z sides, and every fourth one
     * is raised by one block. n=0 gives (-36,65,-3), n=3 gives (-18,66,3) and n=12 gives
     * (36,65,-3).
     */
    public static BlockPos checkpoint(int slot, int n) {
        return at(slot, -36 + n * 6, 65 + (n % 4 == 3 ? 1 : 0), (n % 2 == 0 ? -3 : 3));
    }

    /**
     * Islands sit at 45-degree steps on a circle of radius 32. i=0 gives (32,65,0), i=1 rounds
     * 22.6 to give (23,65,23), and i=2 gives (0,65,32).
     */
    public static BlockPos island(int slot, int i) {
        double angle = Math.PI * i / 4.0;
        return at(slot, (int)Math.round(Math.cos(angle) * 32), 65, (int)Math.round(Math.sin(angle) * 32));
    }

    /** Bounded resumable generator: never blocks the game thread for a complete arena. */
    public static final class Job {
        public final int slot; public final AdventureMode mode;
        /**
         * Holds the pending fills in order; index is the number of blocks already written for the
         * fill at the head.
         */
        private final ArrayDeque<Fill> ops = new ArrayDeque<>();
        private int index;

        public Job(int slot, AdventureMode mode) {
            this.slot = slot; this.mode = mode;
            // Queued first, so the region is cleared to air before any structure is written over
            // it.
            box(-47, 40, -47, 47, 104, 47, Blocks.AIR);
            // Parkour, race, SkyWars and dropper get no floor or barrier walls, so players can
            // fall.
            if (mode.jumping() || mode == AdventureMode.SKYWARS || mode == AdventureMode.DROPPER) { } else {
                // Walled combat field.
                box(-45, 63, -45, 45, 63, 45, Blocks.BEDROCK);
                box(-45, 64, -45, 45, 64, 45, Blocks.STONE_BRICKS);
                box(-46, 65, -46, -46, 75, 46, Blocks.BARRIER); box(46, 65, -46, 46, 75, 46, Blocks.BARRIER);
                box(-45, 65, -46, 45, 75, -46, Blocks.BARRIER); box(-45, 65, 46, 45, 75, 46, Blocks.BARRIER);
            }
            // Coordinates here are relative to the slot; tick() applies the slot offset.
            if (mode.fair()) FeriaWorld.build(this);
            else if (mode.jumping()) {
                // Passing slot 0 yields slot-relative coordinates because center(0) is 0. Each
                // checkpoint gets a 3x3 pad one block below it: the twelfth is emerald, multiples
                // of three are gold. A 2x3 stepping strip at y 64 is placed three blocks ahead of
                // each checkpoint except the last.
                for (int n = 0; n <= 12; n++) { BlockPos p = checkpoint(0, n); box(p.getX() - 1, p.getY() - 1, p.getZ() - 1, p.getX() + 1, p.getY() - 1, p.getZ() + 1, n == 12 ? Blocks.EMERALD_BLOCK : n % 3 == 0 ? Blocks.GOLD_BLOCK : Blocks.SMOOTH_STONE); if (n < 12) { int middle = p.getX() + 3; box(middle, 64, -1, middle + 1, 64, 1, Blocks.CHISELED_STONE_BRICKS); } }
            } else if (mode == AdventureMode.SKYWARS) {
                // Each island is a 9x9 end-stone block three layers deep with grass on top, a
                // chest, two purpur pillars and a lintel on the north side. A 17x17 central
                // platform holds one more chest.
                for (int i = 0; i < 8; i++) { BlockPos p = island(0, i); box(p.getX() - 4, 61, p.getZ() - 4, p.getX() + 4, 63, p.getZ() + 4, Blocks.END_STONE); box(p.getX() - 4, 64, p.getZ() - 4, p.getX() + 4, 64, p.getZ() + 4, Blocks.GRASS_BLOCK); box(p.getX() + 2, 65, p.getZ() + 2, p.getX() + 2, 65, p.getZ() + 2, Blocks.CHEST); box(p.getX() - 3, 65, p.getZ() - 3, p.getX() - 3, 68, p.getZ() - 3, Blocks.PURPUR_PILLAR); box(p.getX() + 3, 65, p.getZ() - 3, p.getX() + 3, 68, p.getZ() - 3, Blocks.PURPUR_PILLAR); box(p.getX() - 3, 69, p.getZ() - 3, p.getX() + 3, 69, p.getZ() - 3, Blocks.PURPUR_BLOCK); }
                box(-8, 60, -8, 8, 64, 8, Blocks.PURPUR_BLOCK); box(0, 65, 0, 0, 65, 0, Blocks.CHEST);
            } else if (mode == AdventureMode.INTRIGUE) IntrigueWorld.build(this);
            else if (mode == AdventureMode.SIEGE) {
                // Siege fort: walls with a gated breach, corner towers, walkways and a beacon.
                wall(14, -16, 40, 16, 65, 75, Blocks.DEEPSLATE_BRICKS);
                // Cuts a 5-wide, 5-high opening through the three-block-thick west wall.
                box(14, 65, -2, 16, 69, 2, Blocks.AIR);
                box(14, 70, -3, 16, 72, 3, Blocks.DEEPSLATE_BRICKS); // breach arch
                net.minecraft.world.level.block.state.BlockState gate = BuiltInRegistries.BLOCK.getValue(Identifier.parse("braritec_rpg:steel_arcane_gate")).defaultBlockState().setValue(ArcaneGateBlock.FACING, Direction.WEST);
                // Places a 3x4 grid at x 15 and y 65 to 68. Column 0 lands at z 1 and column 2 at
                // z -1, because NORTH is negative z. Each block carries its own COLUMN and ROW
                // values, so fill with an explicit state is used instead of box.
                for (int row = 0; row < 4; row++) for (int col = 0; col < 3; col++) { BlockPos p = new BlockPos(15, 65, 0).relative(Direction.NORTH, col - 1).above(row); fill(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY(), p.getZ(), gate.setValue(ArcaneGateBlock.COLUMN, col).setValue(ArcaneGateBlock.ROW, row)); }
                box(32, 64, 0, 32, 64, 0, Blocks.BEACON);
                // Builds four 5x5 towers. With a 5-wide footprint, wall's two side boxes get
                // inverted ranges and are dropped, and the front and back strips overlap into a
                // solid column.
                for (int x : new int[]{14, 36}) for (int z : new int[]{-16, 12}) {
                    wall(x, z, x + 4, z + 4, 65, 78, Blocks.POLISHED_BLACKSTONE_BRICKS);
                    box(x, 78, z, x + 4, 78, z + 4, Blocks.DEEPSLATE_TILES);
                    // Six merlons per tower, at the corners and middles of its north and south
                    // edges.
                    for (int dx : new int[]{0, 2, 4}) for (int dz : new int[]{0, 4}) box(x + dx, 79, z + dz, x + dx, 79, z + dz, Blocks.DEEPSLATE_BRICK_WALL);
                }
                // Walkways at y 74 join the north and south towers and the east side.
                box(17, 74, -13, 37, 74, -11, Blocks.DEEPSLATE_TILES);
                box(17, 74, 11, 37, 74, 13, Blocks.DEEPSLATE_TILES);
                box(36, 74, -11, 38, 74, 11, Blocks.DEEPSLATE_TILES);
                net.minecraft.world.level.block.state.BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(net.minecraft.world.level.block.LadderBlock.FACING, Direction.WEST);
                // The ladder reaches from the floor up to the walkway level at y 74.
                fill(37, 65, 8, 37, 73, 8, ladder);
                for (int z : new int[]{-8, 8}) box(18, 68, z, 18, 68, z, Blocks.SHROOMLIGHT);
                // This pad overwrites the beacon placed earlier, so the beacon is placed again
                // right after it.
                box(31, 64, -1, 33, 64, 1, Blocks.POLISHED_BLACKSTONE);
                box(32, 64, 0, 32, 64, 0, Blocks.BEACON);
                for (int z : new int[]{-10, 10}) box(-16, 65, z, -12, 68, z + 2, Blocks.STONE_BRICKS);
            } else if (mode == AdventureMode.DUNGEON) {
                // Dungeon hall spans x -14 to 14 and z -38 to 38.
                wall(-14, -38, 14, 38, 65, 72, Blocks.DEEPSLATE_BRICKS);
                // Cross walls at z ±12 split the hall, each with an iron-block section in the
                // middle.
                for (int z : new int[]{-12, 12}) { box(-13, 65, z, 13, 70, z, Blocks.DEEPSLATE_BRICKS); box(-1, 65, z, 1, 68, z, Blocks.IRON_BLOCK); }
                for (int z : new int[]{-25, 0, 25}) { box(-8, 64, z - 1, -5, 64, z + 1, Blocks.MAGMA_BLOCK); box(5, 64, z - 1, 8, 64, z + 1, Blocks.MAGMA_BLOCK); box(-13, 70, z, 13, 70, z, Blocks.SEA_LANTERN); }
            } else {
                // Four 5x5 pillars, four blocks high, give cover in the generic arenas.
                for (int x : new int[]{-18, 18}) for (int z : new int[]{-16, 16}) box(x - 2, 65, z - 2, x + 2, 68, z + 2, Blocks.STONE_BRICKS);
                if (mode == AdventureMode.CAPTURE) { box(-32, 64, 0, -32, 64, 0, Blocks.GLAZED_TERRACOTTA.blue()); box(32, 64, 0, 32, 64, 0, Blocks.GLAZED_TERRACOTTA.red()); }
                // Three 5x5 lodestone zones along the x axis.
                if (mode == AdventureMode.DOMINATION) for (int x : new int[]{-24, 0, 24}) box(x - 2, 64, -2, x + 2, 64, 2, Blocks.LODESTONE);
            }
        }

        /**
         * Builds a hollow rectangle three blocks thick: front and back strips span the full width,
         * and the side strips fill the gap between them.
         */
        private void wall(int x,int z,int X,int Z,int y,int Y, net.minecraft.world.level.block.Block b){box(x,y,z,X,Y,z+2,b);box(x,y,Z-2,X,Y,Z,b);box(x,y,z+3,x+2,Y,Z-3,b);box(X-2,y,z+3,X,Y,Z-3,b);}      
        void box(int x,int y,int z,int X,int Y,int Z,Block block){ fill(x,y,z,X,Y,Z,block.defaultBlockState()); }
        /**
         * Any inverted range is silently skipped. wall depends on this for small footprints.
         */
        void fill(int x,int y,int z,int X,int Y,int Z,BlockState block){ if(X<x||Y<y||Z<z)return; ops.add(new Fill(x,y,z,X,Y,Z,block)); }

        /**
         * Writes at most 8192 blocks per call, possibly across several fills. A block that is
         * already correct still uses up budget.
         */
        public boolean tick(ServerLevel level) {
            int budget = 8192;
            while (budget-- > 0 && !ops.isEmpty()) {
                Fill f = ops.peek(); int w = f.X - f.x + 1, d = f.Z - f.z + 1, count = w * d * (f.Y - f.y + 1); int k = index++;
                // The running index k is split with x changing fastest, then z, then y. For a
                // 3-wide, 2-deep fill, k=7 gives x+1, z+0, y+1.
                int x = f.x + (k % w), z = f.z + ((k / w) % d), y = f.y + (k / (w * d)); BlockPos p = at(slot, x, y, z);
                // Block states are shared instances, so a reference comparison is enough to detect
                // an unchanged block.
                if (level.getBlockState(p) != f.block) {
                    // Drop any fortification state at this position before replacing the block.
                    if (dev.braritec.rpg.fortification.FortificationHooks.ready() && dev.braritec.rpg.fortification.FortificationRules.applies(level.getBlockState(p)))
                        dev.braritec.rpg.fortification.FortificationHooks.get().clear(level, p);
                    // UPDATE_CLIENTS sends the change to clients without triggering neighbour updates.
                    level.setBlock(p, f.block, Block.UPDATE_CLIENTS);
                }
                // After the last block of the head fill, that fill is dropped and counting
                // restarts for the next one.
                if (index == count) { ops.remove(); index = 0; }
            }
            // Returns true once the queue is empty; any later call does nothing and also returns
            // true.
            return ops.isEmpty();
        }
        private record Fill(int x,int y,int z,int X,int Y,int Z,BlockState block){}
    }
    private AdventureWorld(){}
}
