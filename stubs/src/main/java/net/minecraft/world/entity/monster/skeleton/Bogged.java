// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.Bogged: a bogged.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A skeleton type adding nothing.
 */
public class Bogged extends AbstractSkeleton {
    public Bogged(EntityType<? extends Bogged> type, Level level) {
        super(type, level);
    }
}
