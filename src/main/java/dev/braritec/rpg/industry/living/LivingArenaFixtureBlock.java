/*
 * Block for one kind of arena fixture (seal, anchor, valve, cooler, ember or cover). Its shape
 * comes from LivingArenaFixtures for the kind and the ACTIVE state, which the block entity
 * switches while a boss is bound. Every click, with or without an item, goes to
 * LivingArenaFixtureEntity.use, which checks access and the held water bucket itself. A player who
 * places the block is recorded as its placer, and the server ticks the entity every game tick.
 */
package dev.braritec.rpg.industry.living;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LivingArenaFixtureBlock extends Block implements EntityBlock {
    /**
     * True while the bound window is open; only LivingArenaFixtureEntity.state writes it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * One of LivingArenaFixtures.KINDS; it picks the shape and what use does.
     */
    public final String kind;

    public LivingArenaFixtureBlock(String kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return LivingArenaFixtures.shape(kind, state.getValue(ACTIVE));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LivingArenaFixtureEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return !level.isClientSide() && type == LivingArenaFixtureEntity.type()
                ? (world, pos, current, entity) -> ((LivingArenaFixtureEntity) entity).tick()
                : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player counts as placer; fixtures built by structures are marked authored by
        // their site instead.
        if (placer instanceof Player && level.getBlockEntity(pos) instanceof LivingArenaFixtureEntity fixture) {
            fixture.placedBy(placer.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof LivingArenaFixtureEntity fixture) {
            fixture.use(serverPlayer);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack held, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Only the main hand acts, because use reads the main-hand item for the cooler's bucket.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        return useWithoutItem(state, level, pos, player, hit);
    }
}
