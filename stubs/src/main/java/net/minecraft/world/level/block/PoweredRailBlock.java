// Stand-in for Minecraft's net.minecraft.world.level.block.PoweredRailBlock: a powered or activator rail.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.vehicle.minecart.OldMinecartBehavior;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.redstone.Orientation;

public class PoweredRailBlock extends BaseRailBlock {
    public static final EnumProperty<RailShape> SHAPE = BlockStateProperties.RAIL_SHAPE_STRAIGHT;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public PoweredRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SHAPE, POWERED);
    }

    @Override
    public Property<RailShape> getShapeProperty() {
        return SHAPE;
    }

    /** Placed, the rail takes its power at once. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock())) updateState(state, level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        updateState(state, level, pos);
    }

    /**
     * The rail is powered while a redstone signal reaches it, or reaches a rail of its kind joined to it along the track
     * within 8 rails either way; a change tells its neighbours (and the block under it), so the power runs on along the rails.
     */
    private void updateState(BlockState state, Level level, BlockPos pos) {
        if (level.isClientSide()) return;
        boolean powered = level.hasNeighborSignal(pos) || poweredAlong(state, level, pos, 0) || poweredAlong(state, level, pos, 1);
        if (powered == state.getValue(POWERED)) return;
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_ALL);
        level.updateNeighborsAt(pos.below(), this);
    }

    /** Whether a redstone signal reaches a rail of this kind joined to this one by the given exit, within 8 rails. */
    private boolean poweredAlong(BlockState state, Level level, BlockPos pos, int side) {
        BlockPos at = pos;
        BlockState here = state;
        for (int step = 0; step < 8; step++) {
            RailShape shape = here.getValue(SHAPE);
            Vec3i exit = OldMinecartBehavior.exits(shape)[side];
            BlockPos next = at.offset(exit);
            // A slope leads one block up on its upper side; a rail may also go on one block lower.
            if (OldMinecartBehavior.uphill(shape) != null && OldMinecartBehavior.uphill(shape).equals(exit)) next = next.above();
            else if (!level.getBlockState(next).is(this) && level.getBlockState(next.below()).is(this)) next = next.below();
            BlockState there = level.getBlockState(next);
            if (!there.is(this)) return false;
            Vec3i back = new Vec3i(-exit.getX(), 0, -exit.getZ());
            Vec3i[] ways = OldMinecartBehavior.exits(there.getValue(SHAPE));
            if (!ways[0].equals(back) && !ways[1].equals(back)) return false;
            if (level.hasNeighborSignal(next)) return true;
            side = ways[0].equals(back) ? 1 : 0;
            at = next;
            here = there;
        }
        return false;
    }
}
