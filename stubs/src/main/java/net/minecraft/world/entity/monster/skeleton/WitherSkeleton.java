// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.WitherSkeleton: a wither skeleton.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Adds nothing to the skeleton here, while Minecraft's wither skeleton inflicts wither when it
 * hits.
 */
public class WitherSkeleton extends AbstractSkeleton {
    public WitherSkeleton(EntityType<? extends WitherSkeleton> type, Level level) {
        super(type, level);
    }
}
