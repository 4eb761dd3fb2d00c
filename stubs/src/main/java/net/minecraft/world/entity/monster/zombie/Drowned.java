// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.Drowned: a drowned.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds no swimming or trident throwing, unlike Minecraft's drowned.
 */
public class Drowned extends Zombie {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }
}
