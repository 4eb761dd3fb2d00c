// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonMovingBlockEntity: a block being moved by a piston.
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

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
}
