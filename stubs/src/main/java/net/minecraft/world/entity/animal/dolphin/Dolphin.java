// Stand-in for Minecraft's net.minecraft.world.entity.animal.dolphin.Dolphin: a dolphin.
package net.minecraft.world.entity.animal.dolphin;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * This stub adds no dolphin behaviour.
 */
public class Dolphin extends AgeableMob {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }
}
