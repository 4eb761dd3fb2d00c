/*
 * Builds, checks and clears the eight frame blocks around a catapult core (the root), each placed
 * relative to the root and turned by its facing. offset and root are inverse mappings that share
 * rotate, so a frame state's PART and FACING always lead back to its core. assemble checks
 * permissions for every cell before placing any, then confirms the result with complete. Collision
 * shapes are built once at class load for every index and facing.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.siege.SiegePlatform;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.permissions.BaseRoles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Eight-cell frame lifecycle for one catapult platform. */
public final class CatapultStructure {
    public static final Identifier PART = Identifier.fromNamespaceAndPath("braritec_rpg", "support_catapult_frame");
    /** Root-relative 3x3 footprint without the centre, row by row from north-west to south-east.
     * This order remains stable when the whole machine is rotated by its facing. */
    public static final int[][] OFFSETS = {{-1,-1},{0,-1},{1,-1},{-1,0},{1,0},{-1,1},{0,1},{1,1}};

    /**
     * Frame blocks copy spruce plank properties but drop no loot and cannot be pushed, so pistons
     * cannot move a cell away from the offset its root expects.
     */
    public static Block createPart() {
        return new CatapultFrameBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SPRUCE_PLANKS)
                .setId(ResourceKey.create(Registries.BLOCK, PART))
                .strength(3.0f, 8.0f).randomTicks().noOcclusion().noLootTable()
                .pushReaction(PushReaction.IMMOVEABLE));
    }
    public static Block part() { return BuiltInRegistries.BLOCK.getValue(PART); }

    public static BlockPos offset(BlockPos root, Direction facing, int index) {
        int[] offset = OFFSETS[index];
        return root.offset(rotate(offset[0], offset[1], facing));
    }

    /**
     * Turns a north-based offset a quarter turn clockwise per step; for EAST the north-west cell
     * (-1,-1) becomes (1,0,-1), the north-east corner. Any facing other than the three listed,
     * including NORTH, leaves the offset unchanged.
     */
    private static BlockPos rotate(int x, int z, Direction facing) {
        return switch (facing) {
            case EAST -> new BlockPos(-z, 0, x);
            case SOUTH -> new BlockPos(-x, 0, -z);
            case WEST -> new BlockPos(z, 0, -x);
            default -> new BlockPos(x, 0, z);
        };
    }

    /**
     * Inverse of offset: it subtracts the cell's own rotated offset, so a PART 0 cell facing EAST
     * at (11,64,4) gives root (10,64,5).
     */
    public static BlockPos root(BlockPos pos, BlockState state) {
        int index = state.getValue(CatapultFrameBlock.PART);
        int[] offset = OFFSETS[index];
        return pos.subtract(rotate(offset[0], offset[1], state.getValue(CatapultFrameBlock.FACING)));
    }

    public static boolean matches(BlockState state, Direction facing, int index) {
        return state.getBlock() instanceof CatapultFrameBlock
                && state.getValue(CatapultFrameBlock.FACING) == facing
                && state.getValue(CatapultFrameBlock.PART) == index;
    }

    public static boolean ownCell(BlockPos root, Direction facing, BlockPos at, BlockState state) {
        // Ownership is decided from the cell's own stored PART and FACING, so a frame that belongs
        // to a neighbouring catapult resolves to a different root and is rejected.
        return state.getBlock() instanceof CatapultFrameBlock && root(at, state).equals(root);
    }

    public static boolean complete(ServerLevel level, BlockPos root) {
        BlockState state = level.getBlockState(root);
        if (!(state.getBlock() instanceof ElectricBlock block) || !block.kind.equals("support_catapult")) return false;
        Direction facing = state.getValue(ElectricBlock.FACING);
        for (int i = 0; i < OFFSETS.length; i++) {
            BlockPos p = offset(root, facing, i);
            // Unloaded chunks count as incomplete, so this check never loads terrain, and a
            // catapult that reaches into an unloaded chunk reads as broken.
            if (!level.hasChunkAt(p) || !matches(level.getBlockState(p), facing, i)) return false;
        }
        return true;
    }

    /** Converts a free, permitted footprint around the core into frame blocks. */
    public static boolean assemble(ServerLevel level, BlockPos root) {
        if (!(level.getBlockEntity(root) instanceof ElectricBlockEntity be)
                || be.node() == null || !CatapultRuntime.footprint(level, root, null)) return false;
        BlockState rootState = be.getBlockState();
        Direction facing = rootState.getValue(ElectricBlock.FACING);
        ElectricNode node = be.node();
        // Both access rules are checked on all cells before any block changes, so a refusal on the
        // last cell leaves the world untouched.
        for (int i = 0; i < OFFSETS.length; i++) {
            BlockPos p = offset(root, facing, i);
            if (!ElectricService.access(level, p, node.owner) || !CreatureAccess.allows(level, p, node.owner)) return false;
        }
        for (int i = 0; i < OFFSETS.length; i++) {
            BlockPos p = offset(root, facing, i);
            // Each cell takes the core's PHASE, so the frame and the core share the same phase
            // value; cells already in the wanted state are not written again.
            BlockState wanted = part().defaultBlockState()
                    .setValue(CatapultFrameBlock.FACING, facing).setValue(CatapultFrameBlock.PART, i)
                    .setValue(CatapultFrameBlock.PHASE, rootState.getValue(ElectricBlock.PHASE));
            if (!level.getBlockState(p).equals(wanted)) level.setBlock(p, wanted, 50);
        }
        return complete(level, root);
    }

    public static void remove(ServerLevel level, BlockPos root, Direction facing) {
        for (int i = 0; i < OFFSETS.length; i++) {
            BlockPos p = offset(root, facing, i);
            // Only cells that still match their facing and index are cleared, so a different block
            // now standing there, or another catapult's frame, is left alone.
            if (level.hasChunkAt(p) && matches(level.getBlockState(p), facing, i)) level.setBlock(p, Blocks.AIR.defaultBlockState(), 50);
        }
    }

    public static ElectricBlockEntity core(ServerLevel level, BlockPos p, BlockState state) {
        BlockPos root = root(p, state);
        // Returns null unless the root chunk is loaded and holds a support_catapult entity with a
        // node whose facing equals the frame's, so callers must handle null.
        return level.hasChunkAt(root) && level.getBlockEntity(root) instanceof ElectricBlockEntity be
                && be.kind().equals("support_catapult") && be.node() != null
                && be.getBlockState().getValue(ElectricBlock.FACING) == state.getValue(CatapultFrameBlock.FACING) ? be : null;
    }

    public static boolean mayDismantle(ServerPlayer player, ElectricBlockEntity be) {
        if (!be.removable()) return false;
        BasePlatform.View view = BasePlatform.at(player.level(), be.getBlockPos(), false);
        // Expects a core with a non-null node. Besides being removable and passing the LivingTools
        // check, the player must own the node, hold role 4 on a base owned by the node's owner, or
        // have an active siege platform at the core.
        return LivingTools.access(player, be.getBlockPos(), true) && (be.node().owner.equals(player.getUUID())
                || (view != null && view.owner().equals(be.node().owner)
                && BaseRoles.has(view.mask(player.getUUID()), 4))
                || SiegePlatform.active(player, be.getBlockPos()));
    }

    /** Nine frame shapes, precomputed once per facing. */
    private static final VoxelShape[][] SHAPES = new VoxelShape[9][4];
    static {
        // Index 8 has no entry in OFFSETS and gets its own shape; the columns follow the same
        // order that shape reads them in.
        for (int i = 0; i < 9; i++) {
            int column = 0;
            for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
                SHAPES[i][column++] = buildShape(i, d);
            }
        }
    }
    public static VoxelShape shape(int index, Direction facing) {
        VoxelShape[] shapes = SHAPES[index];
        return shapes[switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        }];
    }

    private static VoxelShape buildShape(int index, Direction facing) {
        // Shapes are drawn in pixels on a full block, then each box is rotated about the block
        // centre and its height scaled by two thirds. The base slab at 0..5 pixels ends up 0 to
        // about 0.208 blocks tall, and index 8's bar at 18..22 pixels ends up from 0.75 to about
        // 0.917 blocks.
        VoxelShape shape = Block.box(0, 0, 0, 16, 5, 16);
        if (index == 8) {
            shape = Shapes.or(shape, Block.box(0, 18, 5, 16, 22, 11));
        } else {
            int[] offset = OFFSETS[index];
            // Only the west and east middle cells carry an upright and an arm, mirrored between
            // the two; every other cell keeps just the base slab.
            if (offset[1] == 0 && offset[0] == -1) {
                shape = Shapes.or(shape, Block.box(12, 4, 6, 16, 23, 10), Block.box(8, 6, 5, 13, 13, 11));
            }
            if (offset[1] == 0 && offset[0] == 1) {
                shape = Shapes.or(shape, Block.box(0, 4, 6, 4, 23, 10), Block.box(4, 6, 5, 9, 13, 11));
            }
        }
        VoxelShape result = Shapes.empty();
        for (AABB box : shape.toAabbs()) {
            double minX = box.minX, maxX = box.maxX, minZ = box.minZ, maxZ = box.maxZ;
            switch (facing) {
                case EAST -> { minX = 1 - box.maxZ; maxX = 1 - box.minZ; minZ = box.minX; maxZ = box.maxX; }
                case SOUTH -> { minX = 1 - box.maxX; maxX = 1 - box.minX; minZ = 1 - box.maxZ; maxZ = 1 - box.minZ; }
                case WEST -> { minX = box.minZ; maxX = box.maxZ; minZ = 1 - box.maxX; maxZ = 1 - box.minX; }
                default -> {}
            }
            result = Shapes.or(result, Shapes.box(minX, box.minY * 2.0d / 3.0d, minZ,
                    maxX, box.maxY * 2.0d / 3.0d, maxZ));
        }
        return result;
    }

    private CatapultStructure() {}
}
