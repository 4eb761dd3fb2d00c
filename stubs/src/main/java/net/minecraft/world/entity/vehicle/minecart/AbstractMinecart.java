// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart: a minecart with its rail behaviour.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.level.Level;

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
}
