// Stand-in for Minecraft's net.minecraft.world.entity.animal.polarbear.PolarBear: a polar bear.
package net.minecraft.world.entity.animal.polarbear;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's polar bear, this one never rears up to attack.
 */
public class PolarBear extends Animal {
    public PolarBear(EntityType<? extends PolarBear> type, Level level) {
        super(type, level);
    }
}
