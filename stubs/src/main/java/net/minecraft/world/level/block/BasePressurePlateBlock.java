// Stand-in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock: a pressure plate; an entity on it presses it (a signal around it and into the block below) until a scheduled tick finds nothing on it.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BasePressurePlateBlock extends Block {
    /** Where an entity presses the plate, within its block. */
    protected static final AABB TOUCH_AABB = new AABB(0.0625, 0.0, 0.0625, 0.9375, 0.25, 0.9375);

    public BasePressurePlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** An entity on a plate that is not pressed presses it. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
        if (level.isClientSide()) return;
        int signal = getSignalForState(state);
        if (signal == 0) checkPressed(entity, level, pos, state, signal);
    }

    /** A pressed plate looks again whether something is still on it. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int signal = getSignalForState(state);
        if (signal > 0) checkPressed(null, level, pos, state, signal);
    }

    /** Sets the signal the entities on the plate give; while there is one, the plate looks again after its pressed time. */
    private void checkPressed(Entity entity, Level level, BlockPos pos, BlockState state, int signal) {
        int now = getSignalStrength(level, pos);
        if (now != signal) {
            level.setBlock(pos, setSignalForState(state, now), Block.UPDATE_CLIENTS);
            updateNeighbours(level, pos);
        }
        if (now > 0) level.scheduleTick(pos, this, getPressedTime());
    }

    protected void updateNeighbours(Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.below(), this);
    }

    protected int getPressedTime() {
        return 20;
    }

    /** How many entities of a class (spectators aside) are on the plate. */
    protected static int getEntityCount(Level level, AABB box, Class<? extends Entity> type) {
        return level.getEntitiesOfClass(type, box, entity -> !entity.isSpectator()).size();
    }

    protected abstract int getSignalStrength(Level level, BlockPos pos);

    protected abstract int getSignalForState(BlockState state);

    protected abstract BlockState setSignalForState(BlockState state, int signal);

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignalForState(state);
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return direction == Direction.UP ? getSignalForState(state) : 0;
    }
}
