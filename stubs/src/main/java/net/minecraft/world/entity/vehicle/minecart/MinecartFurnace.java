// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartFurnace: a furnace minecart that burns fuel to push.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecartFurnace extends AbstractMinecart {
    private int fuel;
    public Vec3 push = Vec3.ZERO;

    public MinecartFurnace(EntityType<? extends MinecartFurnace> type, Level level) {
        super(type, level);
    }

    public boolean addFuel(Vec3 from, ItemStack stack) {
        int burn = stack.is(net.minecraft.world.item.Items.COAL) || stack.is(net.minecraft.world.item.Items.CHARCOAL) ? 3600 : 0;
        if (burn == 0 || fuel + burn > 32000) return false;
        fuel += burn;
        push = position().subtract(from);
        return true;
    }

    public int getFuel() {
        return fuel;
    }

    @Override
    protected double getMaxSpeed(ServerLevel level) {
        return super.getMaxSpeed(level);
    }

    @Override
    public void tick() {
        super.tick();
    }
}
