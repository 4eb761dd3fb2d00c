// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager: a zombie villager that may be cured.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    private int villagerConversionTime;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() {
        return villagerConversionTime > 0;
    }
}
