// Stand-in for Minecraft's net.minecraft.world.level.block.ChiseledBookShelfBlock: the chiseled bookshelf; a book used on it goes in.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChiseledBookShelfBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

public class ChiseledBookShelfBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ChiseledBookShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Vanilla also has six slot-occupied boolean properties; states in this stub carry only
        // FACING.
        builder.add(FACING);
    }

    /** A book (plain, writable, written or enchanted) goes into the first free of the six slots (the game picks the slot clicked). */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Vanilla decides what fits by an item tag; this stub accepts only these four items, and
        // inserting plays no sound.
        if (!(stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK))
                || !(level.getBlockEntity(pos) instanceof ChiseledBookShelfBlockEntity shelf)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        for (int slot = 0; slot < shelf.getContainerSize(); slot++) {
            if (!shelf.getItem(slot).isEmpty()) continue;
            if (!level.isClientSide()) {
                shelf.setItem(slot, stack.copyWithCount(1));
                stack.consume(1, player);
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityTypes.CHISELED_BOOKSHELF.create(pos, state);
    }
}
