// Stand-in for Minecraft's net.minecraft.world.level.block.ShelfBlock: a shelf.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ShelfBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ShelfBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public ShelfBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, POWERED, WATERLOGGED);
    }

    public List<BlockPos> getAllBlocksConnectedTo(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        List<BlockPos> chain = new ArrayList<>();
        if (!state.is(this)) return chain;
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        BlockPos start = pos;
        for (int i = 0; i < getMaxChainLength() - 1; i++) {
            BlockPos next = start.relative(left);
            BlockState other = level.getBlockState(next);
            if (!other.is(this) || other.getValue(FACING) != facing) break;
            start = next;
        }
        for (int i = 0; i < getMaxChainLength(); i++) {
            BlockPos at = start.relative(left.getOpposite(), i);
            BlockState other = level.getBlockState(at);
            if (!other.is(this) || other.getValue(FACING) != facing) break;
            chain.add(at);
        }
        return chain;
    }

    public int getMaxChainLength() {
        return 3;
    }

    public boolean swapHotbar(Level level, BlockPos pos, Inventory inventory) {
        if (!(level instanceof ServerLevel server)) return false;
        List<BlockPos> chain = getAllBlocksConnectedTo(server, pos);
        if (chain.isEmpty()) return false;
        for (int index = 0; index < chain.size(); index++) {
            if (!(level.getBlockEntity(chain.get(index)) instanceof ShelfBlockEntity shelf)) continue;
            for (int slot = 0; slot < shelf.getContainerSize(); slot++) {
                int hotbar = 9 - (chain.size() - index) * shelf.getContainerSize() + slot;
                ItemStack held = inventory.getItem(hotbar);
                inventory.setItem(hotbar, shelf.getItem(slot));
                shelf.setItem(slot, held);
            }
        }
        return true;
    }
}
