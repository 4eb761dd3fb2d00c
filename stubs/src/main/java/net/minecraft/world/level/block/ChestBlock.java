// Stand-in for Minecraft's net.minecraft.world.level.block.ChestBlock: a chest that may join a neighbour; using it opens its menu.
package net.minecraft.world.level.block;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    protected final Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType;
    protected final SoundEvent openSound;
    protected final SoundEvent closeSound;

    public ChestBlock(Supplier<BlockEntityType<? extends ChestBlockEntity>> blockEntityType, SoundEvent openSound, SoundEvent closeSound, BlockBehaviour.Properties properties) {
        super(properties);
        this.blockEntityType = blockEntityType;
        this.openSound = openSound;
        this.closeSound = closeSound;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, TYPE, WATERLOGGED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType.get().create(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Vanilla also records an open-chest statistic and angers nearby piglins here; this stub
        // does neither.
        if (level instanceof ServerLevel && player instanceof ServerPlayer serverPlayer) {
            MenuProvider provider = getMenuProvider(state, level, pos);
            if (provider != null) serverPlayer.openMenu(provider);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        Container container = getContainer(this, state, level, pos, false);
        if (container instanceof ChestBlockEntity chest) return chest;
        if (container == null) return null;
        // Vanilla titles a double chest with a custom name of either half when one exists; here
        // the title is always the translated default.
        return new SimpleMenuProvider((id, inventory, player) -> ChestMenu.sixRows(id, inventory, container), Component.translatable("container.chestDouble"));
    }

    public boolean chestCanConnectTo(BlockState state) {
        return state.is(this);
    }

    public BlockEntityType<? extends ChestBlockEntity> blockEntityType() {
        return blockEntityType.get();
    }

    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? facing.getClockWise() : facing.getCounterClockWise();
    }

    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        return pos.relative(getConnectedDirection(state));
    }

    public static Container getContainer(ChestBlock block, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The ignoreBlocked argument is never read: unlike vanilla, a chest with a block above it
        // or a cat on it still yields its container.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return chest;
        BlockPos otherPos = getConnectedBlockPos(pos, state);
        BlockState other = level.getBlockState(otherPos);
        // Unlike vanilla, the partner's facing and chest half are not compared, so any non-single
        // chest of this block at the connected spot is joined.
        if (!other.is(block) || other.getValue(TYPE) == ChestType.SINGLE || !(level.getBlockEntity(otherPos) instanceof ChestBlockEntity second)) return chest;
        return state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(chest, second) : new CompoundContainer(second, chest);
    }
}
