// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: a fluid with a source and a flowing form, which spreads down and sideways on its ticks.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid extends Fluid {
    private FlowingFluid other;
    private final boolean source;

    protected FlowingFluid(boolean source) {
        this.source = source;
    }

    protected void pair(FlowingFluid other) {
        this.other = other;
    }

    public Fluid getFlowing() {
        return source ? other : this;
    }

    public Fluid getSource() {
        return source ? this : other;
    }

    public FluidState getSource(boolean falling) {
        FlowingFluid still = source ? this : other;
        return new FluidState(still, 8, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        FlowingFluid flowing = source ? other : this;
        return new FluidState(flowing, amount, falling);
    }

    @Override
    public boolean isSource(FluidState state) {
        return source;
    }

    @Override
    public boolean isSame(Fluid fluid) {
        return fluid == this || fluid == other;
    }

    public int getTickDelay(LevelReader level) {
        return family().equals("lava") ? 30 : 5;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return null;
    }

    /** A scheduled fluid tick: the fluid spreads. */
    @Override
    protected void tick(ServerLevel level, BlockPos pos, BlockState blockState, FluidState state) {
        spread(level, pos, blockState, state);
    }

    /**
     * Falls into the air below as falling fluid; a source, or fluid resting on something, also runs
     * into the air beside it with its amount less the drop-off (a falling one with 7).
     */
    protected void spread(ServerLevel level, BlockPos pos, BlockState blockState, FluidState state) {
        if (state.isEmpty()) return;
        BlockPos below = pos.below();
        BlockState under = level.getBlockState(below);
        boolean hole = level.isInsideBuildHeight(below) && (under.isAir() || under.getFluidState().getType().isSame(this));
        if (under.isAir() && level.isInsideBuildHeight(below)) spreadTo(level, below, under, Direction.DOWN, getFlowing(8, true));
        if (!state.isSource() && hole) return;
        int amount = state.isFalling() ? 7 : state.getAmount() - getDropOff(level);
        if (amount <= 0) return;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(direction);
            BlockState beside = level.getBlockState(side);
            if (beside.isAir()) spreadTo(level, side, beside, direction, getFlowing(amount, false));
        }
    }

    /** How much the amount drops per block sideways: water 1, lava 2. */
    protected int getDropOff(LevelReader level) {
        return family().equals("lava") ? 2 : 1;
    }

    /** The LEVEL of the liquid block for a fluid state: 0 a source, 8 less the amount when flowing, 8 more when falling. */
    protected static int getLegacyLevel(FluidState state) {
        return state.isSource() ? 0 : 8 - Math.min(state.getAmount(), 8) + (state.isFalling() ? 8 : 0);
    }

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        level.setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }

    public net.minecraft.world.item.Item getBucket() {
        return family().equals("lava") ? net.minecraft.world.item.Items.LAVA_BUCKET : net.minecraft.world.item.Items.WATER_BUCKET;
    }
}
