// Stand-in for Minecraft's net.minecraft.world.entity.animal.parrot.Parrot: a parrot.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;

/**
 * Unlike Minecraft's parrot, this one imitates no mobs and never dances.
 */
public class Parrot extends TamableAnimal {
    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }
}
