// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity: a block being moved by a piston.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the moved block and its direction, but its tick places the moved block at once, unlike the
 * game's, which advances progress over ticks and carries entities first.
 */
public class PistonMovingBlockEntity extends BlockEntity {
    private BlockState movedState;
    private Direction direction;
    private boolean extending;
    private boolean isSourcePiston;

    public PistonMovingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public PistonMovingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, BlockState movedState, Direction direction, boolean extending, boolean isSourcePiston) {
        super(type, pos, state);
        this.movedState = movedState;
        this.direction = direction;
        this.extending = extending;
        this.isSourcePiston = isSourcePiston;
    }

    public BlockState getMovedState() {
        return movedState;
    }

    public Direction getDirection() {
        return direction;
    }

    public Direction getPushDirection() {
        return extending ? direction : direction.getOpposite();
    }

    public boolean isExtending() {
        return extending;
    }

    public boolean isSourcePiston() {
        return isSourcePiston;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, PistonMovingBlockEntity moving) {
        level.removeBlockEntity(pos);
        moving.setRemoved();
        if (level.getBlockState(pos).is(Blocks.MOVING_PISTON)) level.setBlock(pos, moving.movedState, Block.UPDATE_ALL);
    }

    public void finalTick() {
        if (level == null || !level.getBlockState(worldPosition).is(Blocks.MOVING_PISTON)) return;
        level.removeBlockEntity(worldPosition);
        setRemoved();
        level.setBlockAndUpdate(worldPosition, movedState);
    }
}
