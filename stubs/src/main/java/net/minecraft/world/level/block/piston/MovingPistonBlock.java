// Stand-in for Minecraft's net.minecraft.world.level.block.piston.MovingPistonBlock: the block a piston's moving block stands as while it moves.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class MovingPistonBlock extends BaseEntityBlock {
    public MovingPistonBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The moving block entity (set by the piston) moves its block each tick. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (tickLevel, pos, tickState, entity) -> {
            if (entity instanceof PistonMovingBlockEntity moving) PistonMovingBlockEntity.tick(tickLevel, pos, tickState, moving);
        };
    }
}
