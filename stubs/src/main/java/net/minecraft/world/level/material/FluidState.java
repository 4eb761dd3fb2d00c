// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a fluid type with its amount and falling flag.
package net.minecraft.world.level.material;

import java.util.Objects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    protected FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    int amount() {
        return amount;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean isSourceOfType(Fluid fluid) {
        return isSource() && type.isSame(fluid);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /**
     * Matches a tag when its path equals the fluid's family, whatever its namespace, rather than
     * by membership in the tag.
     */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getPath().equals(type.family());
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    /**
     * Only horizontal neighbours holding the same fluid count, and falling fluid gets no downward
     * pull, unlike the game. For example, amount 6 with only a 4 to the east gives a difference of
     * 2, so dx is 2 and the flow normalizes to (1,0,0).
     */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty() || isSource()) return Vec3.ZERO;
        double dx = 0.0;
        double dz = 0.0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            FluidState other = level.getFluidState(pos.relative(direction));
            if (!other.getType().isSame(type)) continue;
            int difference = amount - other.amount;
            dx += direction.getStepX() * difference;
            dz += direction.getStepZ() * difference;
        }
        Vec3 flow = new Vec3(dx, 0.0, dz);
        return flow.lengthSqr() == 0.0 ? Vec3.ZERO : flow.normalize();
    }

    public boolean isRandomlyTicking() {
        return type.isRandomlyTicking();
    }

    public void randomTick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        type.randomTick(level, pos, this, random);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, BlockState blockState) {
        type.tick(level, pos, blockState, this);
    }

    public BlockState createLegacyBlock() {
        if (type instanceof FlowingFluid flowing) {
            BlockState state = flowing.createLegacyBlock(this);
            if (state != null) return state;
        }
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState other && other.type == type && other.amount == amount && other.falling == falling;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, falling);
    }
}
