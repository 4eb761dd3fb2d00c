// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartHopper: a hopper minecart.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.level.Level;

public class MinecartHopper extends AbstractMinecart implements ContainerEntity {
    public MinecartHopper(EntityType<? extends MinecartHopper> type, Level level) {
        super(type, level);
    }
}
