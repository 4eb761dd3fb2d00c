// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock: a slab.
package net.minecraft.world.level.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().trySetValue(TYPE, SlabType.BOTTOM));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TYPE, WATERLOGGED);
    }

    /** A single slab takes a slab of its own kind placed into its open half: clicked on that face, or on a side toward it. */
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        SlabType type = state.getValue(TYPE);
        if (type == SlabType.DOUBLE || !context.getItemInHand().is(asItem())) return false;
        if (!context.replacingClickedOnBlock()) return true;
        boolean upper = context.getClickLocation().y - context.getClickedPos().getY() > 0.5;
        net.minecraft.core.Direction face = context.getClickedFace();
        if (type == SlabType.BOTTOM) return face == net.minecraft.core.Direction.UP || upper && face.getAxis().isHorizontal();
        return face == net.minecraft.core.Direction.DOWN || !upper && face.getAxis().isHorizontal();
    }

    /** Placed into a slab of its kind it makes a double slab; otherwise the top half where the click was high or under a block, else the bottom. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        net.minecraft.core.BlockPos pos = context.getClickedPos();
        BlockState current = context.getLevel().getBlockState(pos);
        if (current.is(this)) return current.setValue(TYPE, SlabType.DOUBLE).setValue(WATERLOGGED, false);
        BlockState placed = defaultBlockState().setValue(TYPE, SlabType.BOTTOM)
                .setValue(WATERLOGGED, context.getLevel().getFluidState(pos).getType() == net.minecraft.world.level.material.Fluids.WATER);
        net.minecraft.core.Direction face = context.getClickedFace();
        return face != net.minecraft.core.Direction.DOWN && (face == net.minecraft.core.Direction.UP || context.getClickLocation().y - pos.getY() <= 0.5)
                ? placed : placed.setValue(TYPE, SlabType.TOP);
    }
}
