// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.OldMinecartBehavior: the classic minecart movement.
package net.minecraft.world.entity.vehicle.minecart;

public class OldMinecartBehavior extends MinecartBehavior {
    public OldMinecartBehavior(AbstractMinecart minecart) {
        super(minecart);
    }
}
