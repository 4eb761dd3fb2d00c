// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its state definition and default state.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Base block: the constructor gathers each subclass's properties into a state definition and makes
 * its first state the default, and static helpers give drops, shapes and state ids.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    /**
     * Ids are handed out lazily in order of first request, unlike Minecraft's, which are fixed as
     * blocks register.
     */
    public static final StateIds BLOCK_STATE_REGISTRY = new StateIds();

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    /** This block's default state with the values of every property it shares with the given state. */
    public BlockState withPropertiesOf(BlockState source) {
        BlockState result = defaultBlockState;
        for (Property<?> property : source.getProperties()) {
            if (result.hasProperty(property)) result = copyValue(source, result, property);
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState copyValue(BlockState from, BlockState to, Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        level.gameEvent(GameEvent.BLOCK_DESTROY, pos, GameEvent.Context.of(player, state));
        return state;
    }

    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also counts the block in the player's blocks-mined statistic; this stub does
        // not.
        player.causeFoodExhaustion(0.005F);
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void wasExploded(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion) {
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public Identifier id() {
        if (properties.id() != null) return properties.id().identifier();
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    public String getDescriptionId() {
        Identifier id = id();
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        Identifier id = id();
        return id == null ? null : BuiltInRegistries.ITEM.getValue(id);
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /**
     * Only the very instance from Shapes.block() counts here; Minecraft compares the shapes
     * themselves.
     */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        return shape == Shapes.block();
    }

    public static boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction face) {
        // Minecraft weighs both blocks' face shapes; this stub draws a face whenever the neighbour
        // cannot occlude.
        return !neighbor.canOcclude();
    }

    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        // Minecraft adjusts the state to each neighbour; this stub returns it unchanged.
        return state;
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getId(state);
    }

    public static BlockState stateById(int id) {
        return BLOCK_STATE_REGISTRY.byId(id);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        // Entity and tool go into no loot parameter here, so loot that depends on them, such as
        // silk touch, cannot see them.
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return new ArrayList<>(state.getBlock().getDrops(state, params));
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel server) {
            for (ItemStack drop : getDrops(state, server, pos, blockEntity, entity, tool)) popResource(level, pos, drop);
            state.spawnAfterBreak(server, pos, tool, true);
        }
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, the block-drops game rule is not checked and the item spawns at the
        // block's centre with no random offset.
        if (level.isClientSide() || stack.isEmpty()) return;
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override
    public String toString() {
        Identifier id = id();
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }

    public static class StateIds implements IdMap<BlockState> {
        private final Map<BlockState, Integer> ids = new HashMap<>();
        private final List<BlockState> states = new ArrayList<>();

        @Override
        public synchronized int getId(BlockState state) {
            Integer id = ids.get(state);
            if (id == null) {
                id = states.size();
                states.add(state);
                ids.put(state, id);
            }
            return id;
        }

        @Override
        public synchronized BlockState byId(int id) {
            return id >= 0 && id < states.size() ? states.get(id) : null;
        }

        @Override
        public synchronized int size() {
            return states.size();
        }

        @Override
        public Iterator<BlockState> iterator() {
            for (Block block : BuiltInRegistries.BLOCK) {
                for (BlockState state : block.getStateDefinition().getPossibleStates()) getId(state);
            }
            synchronized (this) {
                return List.copyOf(states).iterator();
            }
        }
    }
}
