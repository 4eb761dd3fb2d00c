// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: a fluid with a source and a flowing form.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        level.setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL);
    }

    public net.minecraft.world.item.Item getBucket() {
        return family().equals("lava") ? net.minecraft.world.item.Items.LAVA_BUCKET : net.minecraft.world.item.Items.WATER_BUCKET;
    }
}
