// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart: a minecart with its rail behaviour.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractMinecart extends VehicleEntity {
    private final MinecartBehavior behavior = new OldMinecartBehavior(this);
    private boolean onRails;

    protected AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
        super(type, level);
    }

    public MinecartBehavior getBehavior() {
        return behavior;
    }

    public BlockPos getCurrentBlockPosOrRailBelow() {
        BlockPos below = BlockPos.containing(getX(), getY() - 0.06, getZ());
        return level().getBlockState(below).is(BlockTags.RAILS) ? below : blockPosition();
    }

    public boolean isOnRails() {
        return onRails;
    }

    void setOnRails(boolean onRails) {
        this.onRails = onRails;
    }

    /** While a cart rides up a slope, it climbs onto the block the slope leads up to. */
    private boolean climbing;

    void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }

    @Override
    public float maxUpStep() {
        return climbing ? 1.0F : 0.0F;
    }

    /** A cart's tick: it takes the effects of the blocks it is in (and its portal step), then its behaviour moves it, along rails or off them. */
    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) behavior.tick();
    }

    /** What drives the cart itself along the rail (a plain cart nothing: its motion stays). */
    protected Vec3 drive(Vec3 motion, Vec3 direction) {
        return motion;
    }

    protected double getMaxSpeed(ServerLevel level) {
        return (isInWater() ? 4.0 : 8.0) / 20.0;
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        super.move(type, movement);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}
