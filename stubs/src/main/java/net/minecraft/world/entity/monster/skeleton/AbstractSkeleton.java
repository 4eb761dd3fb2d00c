// Stand-in for Minecraft's net.minecraft.world.entity.monster.skeleton.AbstractSkeleton: a skeleton that shoots.
package net.minecraft.world.entity.monster.skeleton;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class AbstractSkeleton extends Monster {
    protected AbstractSkeleton(EntityType<? extends AbstractSkeleton> type, Level level) {
        super(type, level);
    }

    /**
     * Shoots no arrow here, unlike Minecraft.
     */
    public void performRangedAttack(LivingEntity target, float power) {
    }
}
