// Stand-in for Minecraft's net.minecraft.world.level.block.BeehiveBlock: a bee hive or nest.
package net.minecraft.world.level.block;

import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Bee hive; at honey level 5, shears or a glass bottle harvest it and the level drops back to 0.
 */
public class BeehiveBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final IntegerProperty HONEY_LEVEL = BlockStateProperties.LEVEL_HONEY;

    public BeehiveBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, HONEY_LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return BlockEntityTypes.BEEHIVE.create(pos, state);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (state.getValue(HONEY_LEVEL) < 5) return super.useItemOn(stack, state, level, pos, player, hand, hit);
        if (stack.is(Items.SHEARS)) {
            // Unlike Minecraft, the shears take no damage and no sound plays.
            if (level instanceof ServerLevel server) dropHoneycomb(server, pos);
        } else if (stack.is(Items.GLASS_BOTTLE)) {
            stack.shrink(1);
            ItemStack honey = new ItemStack(Items.HONEY_BOTTLE);
            if (!player.getInventory().add(honey)) player.drop(honey, false);
        } else {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
        // Minecraft, with no smoke below, angers and releases the bees here; this stub only resets
        // the level.
        resetHoneyLevel(level, state, pos);
        return InteractionResult.SUCCESS;
    }

    public static void dropHoneycomb(ServerLevel level, BlockPos pos) {
        BiConsumer<ServerLevel, ItemStack> drop = (server, stack) -> popResource(server, pos, stack);
        drop.accept(level, new ItemStack(Items.HONEYCOMB, 3));
    }

    public void resetHoneyLevel(Level level, BlockState state, BlockPos pos) {
        level.setBlock(pos, state.setValue(HONEY_LEVEL, 0), Block.UPDATE_ALL);
    }
}
