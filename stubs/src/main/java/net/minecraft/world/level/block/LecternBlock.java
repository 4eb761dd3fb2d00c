// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock: the lectern; a book used on it is placed on it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * useWithoutItem is not overridden, so a lectern holding a book can't be opened or have its book
 * taken, unlike in Minecraft.
 */
public class LecternBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty HAS_BOOK = BlockStateProperties.HAS_BOOK;

    public LecternBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, POWERED, HAS_BOOK);
    }

    public static void resetBookState(Entity entity, Level level, BlockPos pos, BlockState state, boolean hasBook) {
        // The entity argument is ignored; Minecraft also sends a block-change game event from it
        // here and updates the blocks below.
        level.setBlock(pos, state.setValue(POWERED, false).setValue(HAS_BOOK, hasBook), Block.UPDATE_ALL);
    }

    /** A writable or written book used on a lectern without one is placed on it. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (state.getValue(HAS_BOOK)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK))
            return tryPlaceBook(player, level, pos, state, stack) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Puts one of the stack on the lectern, which then has a book; false where it already has one. */
    public static boolean tryPlaceBook(LivingEntity entity, Level level, BlockPos pos, BlockState state, ItemStack stack) {
        if (state.getValue(HAS_BOOK)) return false;
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LecternBlockEntity lectern) {
            // No book-placing sound plays here, unlike in Minecraft.
            lectern.setBook(stack.copyWithCount(1));
            stack.consume(1, entity);
            resetBookState(entity, level, pos, state, true);
        }
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityTypes.LECTERN.create(pos, state);
    }
}
