// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.Stray: a stray.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds nothing to the skeleton here, while Minecraft's stray shoots slowness arrows.
 */
public class Stray extends AbstractSkeleton {
    public Stray(EntityType<? extends Stray> type, Level level) {
        super(type, level);
    }
}
