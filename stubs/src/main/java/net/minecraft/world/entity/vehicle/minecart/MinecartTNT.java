// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartTNT: a TNT minecart with its fuse.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MinecartTNT extends AbstractMinecart {
    private int fuse = -1;

    public MinecartTNT(EntityType<? extends MinecartTNT> type, Level level) {
        super(type, level);
    }

    public boolean isPrimed() {
        return fuse > -1;
    }

    public void primeFuse(DamageSource source) {
        // Only sets the fuse, while the game also plays a priming sound.
        this.fuse = 80;
    }
}
