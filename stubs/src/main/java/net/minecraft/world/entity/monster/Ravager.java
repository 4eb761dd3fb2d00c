// Stand-in for Minecraft's net.minecraft.world.entity.monster.Ravager: a ravager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Ravager extends Raider {
    public Ravager(EntityType<? extends Ravager> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft's ravager, this step breaks no leaves it walks into and runs no roar or
     * stun timers.
     */
    @Override
    public void aiStep() {
        super.aiStep();
    }
}
