// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: a coloured bed.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public class BedBlock extends AbstractBedBlock {
    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The foot where used, facing the way the player faces, where the block beyond it (the head's place) is free too. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(facing);
        if (!context.getLevel().getBlockState(head).canBeReplaced(context)) return null;
        return defaultBlockState().setValue(FACING, facing).setValue(PART, BedPart.FOOT).setValue(OCCUPIED, false);
    }

    /** Placed, the bed puts its head beyond its foot. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), Block.UPDATE_ALL);
    }
}
