// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Husk: a husk.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Its hits cause no hunger, unlike Minecraft's husk.
 */
public class Husk extends Zombie {
    public Husk(EntityType<? extends Husk> type, Level level) {
        super(type, level);
    }
}
