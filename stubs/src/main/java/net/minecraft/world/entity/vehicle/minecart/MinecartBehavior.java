// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartBehavior: how a minecart moves along rails.
package net.minecraft.world.entity.vehicle.minecart;

public abstract class MinecartBehavior {
    protected final AbstractMinecart minecart;

    protected MinecartBehavior(AbstractMinecart minecart) {
        this.minecart = minecart;
    }

    public void tick() {
    }
}
