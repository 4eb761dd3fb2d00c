/*
 * A 3-wide, 4-tall door built from twelve blocks of this type, each tagged with its COLUMN and
 * ROW; the bottom-centre cell (column 1, row 0) is the root that anchors the gate. Placement
 * checks all twelve cells and the support below before writing the parts, and open, power and
 * removal changes always walk the full member list so the parts stay in step. Two thread-local
 * flags mark when the gate is rewriting or tearing down its own parts, so the callbacks those
 * writes trigger do not re-enter. Panel shapes are built lazily per state and cached.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.siege.ram.RamRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ArcaneGateBlock extends DoorBlock implements SimpleWaterloggedBlock {
    /**
     * Column 0 is the left edge and 2 the right, measured along the clockwise side of FACING; row
     * 0 is the bottom.
     */
    public static final IntegerProperty COLUMN = IntegerProperty.create("column", 0, 2);
    public static final IntegerProperty ROW = IntegerProperty.create("row", 0, 3);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Set while removeAssembly clears the other parts; each of those setBlock calls reaches
     * affectNeighborsAfterRemoval on the cleared part, and this flag makes that nested call return
     * at once.
     */
    private static final ThreadLocal<Boolean> REMOVING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Set while the gate writes its own parts, so neighborChanged ignores the updates it causes
     * itself.
     */
    private static final ThreadLocal<Boolean> UPDATING = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * 96 = 4 facings × 2 open states × 4 rows × 3 columns; entries are filled on first use by
     * panel.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[96];

    public final FortificationTier tier;

    public ArcaneGateBlock(FortificationTier tier, BlockBehaviour.Properties props) {
        super(BlockSetType.IRON, props);
        this.tier = tier;
        // The default state is the root cell, which getStateForPlacement builds on.
        registerDefaultState(defaultBlockState().setValue(COLUMN, 1).setValue(ROW, 0).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        super.createBlockStateDefinition(b);
        b.add(COLUMN, ROW, WATERLOGGED);
    }

    /**
     * Walks from any part back to the root: right by 1 - COLUMN and down by ROW. Example: facing
     * north (right is east), column 0, row 2 moves one block east and two down.
     */
    public static BlockPos root(BlockPos pos, BlockState s) {
        return pos.relative(s.getValue(FACING).getClockWise(), 1 - s.getValue(COLUMN)).below(s.getValue(ROW)).immutable();
    }

    /**
     * Cells come bottom row first, left to right, so index 1 is always the root; only FACING of
     * the given state is read.
     */
    public static List<BlockPos> members(BlockPos root, BlockState s) {
        ArrayList<BlockPos> out = new ArrayList<>(12);
        Direction right = s.getValue(FACING).getClockWise();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) {
                out.add(root.relative(right, col - 1).above(row));
            }
        }
        return List.copyOf(out);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        BlockState state = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection()).setValue(OPEN, false).setValue(POWERED, false);
        for (BlockPos p : members(pos, state)) {
            if (!level.isInWorldBounds(p) || !level.getWorldBorder().isWithinBounds(p) || !level.hasChunkAt(p)
                    || !level.getBlockState(p).canBeReplaced() || level.getBlockEntity(p) != null) {
                return null;
            }
            if (ctx.getPlayer() instanceof ServerPlayer player && !FortificationHooks.get().build(player, p)) {
                return null;
            }
            if (!level.isUnobstructed(state, p, CollisionContext.empty())) {
                return null;
            }
        }
        // All three cells under the bottom row need a sturdy top face; this is the only support
        // check, since canSurvive always returns true.
        for (int x = -1; x <= 1; x++) {
            BlockPos below = pos.relative(state.getValue(FACING).getClockWise(), x).below();
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                return null;
            }
        }
        // Only the root's water is read here; setPlacedBy samples each other cell itself.
        return state.setValue(WATERLOGGED, level.getFluidState(pos).getType() == Fluids.WATER);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos root, BlockState state, LivingEntity placer, ItemStack item) {
        // Parts are written with UPDATE_CLIENTS only and neighbour updates wait until all twelve
        // exist, so no callback sees a half-built gate.
        UPDATING.set(true);
        try {
            Direction right = state.getValue(FACING).getClockWise();
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    BlockPos p = root.relative(right, col - 1).above(row);
                    // Only the bottom row is the LOWER door half; rows 1 to 3 are all UPPER.
                    BlockState part = state.setValue(COLUMN, col).setValue(ROW, row)
                            .setValue(HALF, row == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                            .setValue(WATERLOGGED, level.getFluidState(p).getType() == Fluids.WATER);
                    level.setBlock(p, part, Block.UPDATE_CLIENTS);
                }
            }
        } finally {
            UPDATING.remove();
        }
        for (BlockPos p : members(root, state)) level.updateNeighborsAt(p, this);
    }

    private static VoxelShape panel(BlockState s) {
        int facing = switch (s.getValue(FACING)) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // Example: EAST (1), open, row 3, column 2 gives 24 + 12 + 9 + 2 = 47.
        int index = facing * 24 + (s.getValue(OPEN) ? 12 : 0) + s.getValue(ROW) * 3 + s.getValue(COLUMN);
        VoxelShape cached = SHAPES[index];
        if (cached == null) SHAPES[index] = cached = buildPanel(s);
        return cached;
    }

    /**
     * Shapes are modelled facing north as a 4-pixel slab across z 6..10. Closed cells are full
     * width; when open, the outer columns keep a 2-pixel jamb and the top row a lintel, so
     * middle-column cells below the top row are empty.
     */
    private static VoxelShape buildPanel(BlockState s) {
        VoxelShape shape = Shapes.empty();
        if (!s.getValue(OPEN)) {
            shape = Block.box(0, 0, 6, 16, 16, 10);
        } else {
            if (s.getValue(COLUMN) == 0) shape = Block.box(0, 0, 6, 2, 16, 10);
            if (s.getValue(COLUMN) == 2) shape = Block.box(14, 0, 6, 16, 16, 10);
            if (s.getValue(ROW) == 3) shape = Shapes.or(shape, Block.box(0, 12, 6, 16, 16, 10));
        }
        Direction facing = s.getValue(FACING);
        if (facing == Direction.NORTH) return shape;
        List<AABB> boxes = shape.toAabbs();
        VoxelShape rotated = Shapes.empty();
        int turns = switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        for (AABB b : boxes) {
            // Each turn rotates the box a quarter turn about the block's vertical centre: the
            // closed slab x 0..1, z 0.375..0.625 becomes x 0.375..0.625, z 0..1 after the one turn
            // used for EAST.
            for (int turn = 0; turn < turns; turn++) b = new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX);
            rotated = Shapes.or(rotated, Shapes.create(b));
        }
        return rotated;
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        VoxelShape shape = panel(s);
        // An empty outline would leave the cell unselectable, so a small central box keeps it
        // targetable while its collision stays empty.
        return shape.isEmpty() ? Block.box(7, 7, 7, 9, 9, 9) : shape;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return panel(s);
    }

    @Override
    protected boolean isPathfindable(BlockState s, PathComputationType t) {
        // Pathfinding may pass through only while the gate is open.
        return s.getValue(OPEN);
    }

    @Override
    protected boolean canSurvive(BlockState s, LevelReader l, BlockPos p) {
        return true;
    }

    @Override
    protected BlockState mirror(BlockState s, Mirror mirror) {
        // Mirroring swaps the left and right columns; the centre column, and with it the root,
        // stays put.
        return mirror == Mirror.NONE ? s : super.mirror(s, mirror).setValue(COLUMN, 2 - s.getValue(COLUMN));
    }

    @Override
    protected BlockState updateShape(BlockState s, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction d, BlockPos other, BlockState adjacent, RandomSource random) {
        // Neighbour changes never alter a part; only the water tick is scheduled for waterlogged
        // cells.
        if (s.getValue(WATERLOGGED)) ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return s;
    }

    @Override
    protected FluidState getFluidState(BlockState s) {
        return s.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : Fluids.EMPTY.defaultFluidState();
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled ticks are handed to RamRuntime with this cell's position and state.
        RamRuntime.gateTick(level, pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer server) {
            // A server player must pass the use check on all twelve cells, and one refusal fails
            // the whole interaction; the client returns SUCCESS without toggling and the server
            // makes the change.
            for (BlockPos p : members(root(pos, state), state)) {
                if (!FortificationHooks.get().use(server, p)) return InteractionResult.FAIL;
            }
        }
        if (!level.isClientSide()) setOpen(player, level, state, pos, !state.getValue(OPEN));
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setOpen(Entity actor, Level level, BlockState state, BlockPos pos, boolean open) {
        FortificationStructure assembly = FortificationStructure.of(pos, state);
        if (!assembly.complete(level)) return;
        // Closing is refused if any living, non-spectator entity overlaps the closed panel of any
        // cell, so nobody gets shut inside the gate.
        if (!open) {
            for (BlockPos p : assembly.members()) {
                BlockState part = level.getBlockState(p).setValue(OPEN, false);
                for (AABB box : panel(part).toAabbs()) {
                    if (!level.getEntitiesOfClass(LivingEntity.class, box.move(p), e -> e.isAlive() && !e.isSpectator()).isEmpty()) return;
                }
            }
        }
        UPDATING.set(true);
        try {
            for (BlockPos p : assembly.members()) {
                // Only OPEN changes here; POWERED and the other properties are kept from each
                // cell's current state.
                level.setBlock(p, level.getBlockState(p).setValue(OPEN, open), Block.UPDATE_CLIENTS);
            }
        } finally {
            UPDATING.remove();
        }
        level.playSound(null, assembly.root(), open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 0.75F);
        if (level instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.ENCHANT, assembly.root().getX() + 0.5, assembly.root().getY() + 2, assembly.root().getZ() + 0.5, 16, 1.0, 1.5, 0.15, 0.2);
        }
        for (BlockPos p : assembly.members()) level.updateNeighborsAt(p, this);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moving) {
        // Ignores the client and any update caused by the gate's own writes or removal.
        if (level.isClientSide() || UPDATING.get() || REMOVING.get()) {
            return;
        }
        FortificationStructure assembly = FortificationStructure.of(pos, state);
        if (!assembly.complete(level)) return;
        // A signal at any of the twelve cells powers the whole gate; the comparison uses the
        // POWERED value of the cell that got the update.
        boolean powered = assembly.members().stream().anyMatch(level::hasNeighborSignal);
        if (powered == state.getValue(POWERED)) return;
        // Only opening a closed gate while electric rules are enforced costs energy: half the
        // dispenser action cost per member, so twelve members with a dispenserAction of 4 cost 24.
        // The callback applies power and returns whether the root ended up open.
        if (powered && !state.getValue(OPEN) && level instanceof ServerLevel server && ElectricService.enforced(server)) {
            int cost = ElectricService.config().dispenserAction() * assembly.members().size() / 2;
            ElectricService.action(server, assembly.root(), cost, () -> {
                applyPower(level, assembly, true);
                return level.getBlockState(assembly.root()).getValue(OPEN);
            });
            return;
        }
        // Losing power, or any change without enforcement, is applied directly, and losing power
        // closes the gate.
        applyPower(level, assembly, powered);
    }

    private void applyPower(Level level, FortificationStructure assembly, boolean powered) {
        // POWERED is written on every cell first and setOpen then re-reads the root, so its entity
        // check can keep the gate open after the power flag has already dropped.
        UPDATING.set(true);
        try {
            for (BlockPos p : assembly.members()) {
                level.setBlock(p, level.getBlockState(p).setValue(POWERED, powered), Block.UPDATE_CLIENTS);
            }
        } finally {
            UPDATING.remove();
        }
        BlockState rootState = level.getBlockState(assembly.root());
        if (rootState.getValue(OPEN) != powered) setOpen(null, level, rootState, assembly.root(), powered);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (level instanceof ServerLevel server) {
            // Creative breaking clears the rest without drops. In survival, breaking a non-root
            // part clears the rest and drops the gate item at the root only with the right tool; a
            // broken root is left to affectNeighborsAfterRemoval.
            if (player.isCreative()) removeAssembly(server, pos, state, false);
            else if (!pos.equals(root(pos, state))) removeAssembly(server, pos, state, player.hasCorrectToolForDrops(state));
        }
        return state;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // Runs for every removal, including cells removeAssembly clears itself, where REMOVING
        // stops the nested call; when the root is the removed cell it is skipped, so no item pops
        // there.
        removeAssembly(level, pos, state, true);
    }

    /**
     * Only cells of this block whose own root matches are cleared, so a neighbouring gate is never
     * touched; waterlogged cells go back to water and unloaded cells are left alone.
     */
    private void removeAssembly(ServerLevel level, BlockPos removed, BlockState old, boolean drop) {
        if (REMOVING.get()) return;
        REMOVING.set(true);
        try {
            BlockPos root = root(removed, old);
            // RamRuntime hears about the root before any part is cleared.
            RamRuntime.gateRemoved(level, root);
            for (BlockPos p : members(root, old)) {
                if (p.equals(removed) || !level.hasChunkAt(p)) continue;
                BlockState s = level.getBlockState(p);
                if (s.getBlock() == this && root(p, s).equals(root)) {
                    if (drop && p.equals(root)) Block.popResource(level, p, new ItemStack(asItem()));
                    level.setBlock(p, s.getValue(WATERLOGGED) ? Blocks.WATER.defaultBlockState()
                            : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        } finally {
            REMOVING.remove();
        }
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> drops) {
        // Explosions leave the gate in place.
    }
}
