// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type with its source and flowing states.
package net.minecraft.world.level.material;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this, 0, false);

    protected Fluid() {
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid fluid) {
        return fluid == this;
    }

    /**
     * Every fluid that does not override this counts as flowing; the game declares this method
     * abstract.
     */
    public boolean isSource(FluidState state) {
        return false;
    }

    public int getAmount(FluidState state) {
        return state.amount();
    }

    protected boolean isRandomlyTicking() {
        return false;
    }

    protected void randomTick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, FluidState state, net.minecraft.util.RandomSource random) {
    }

    protected void tick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState blockState, FluidState state) {
    }

    protected String family() {
        return "empty";
    }

    @Override
    public String toString() {
        return "Fluid{" + family() + (isSource(defaultState) ? "" : ",flowing") + "}";
    }
}
