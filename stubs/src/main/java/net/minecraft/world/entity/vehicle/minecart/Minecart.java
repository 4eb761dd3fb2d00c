// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.Minecart: a plain rideable minecart.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Minecart extends AbstractMinecart {
    public Minecart(EntityType<? extends Minecart> type, Level level) {
        super(type, level);
    }
}
