// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombifiedPiglin: a zombified piglin.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Hunts players on sight like this zombie, while Minecraft's waits to be provoked.
 */
public class ZombifiedPiglin extends Zombie {
    public ZombifiedPiglin(EntityType<? extends ZombifiedPiglin> type, Level level) {
        super(type, level);
    }
}
