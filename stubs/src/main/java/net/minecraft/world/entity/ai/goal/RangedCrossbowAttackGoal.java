// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal: a goal kept with its settings; the stand-in does not run it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RangedCrossbowAttackGoal<T extends Mob> extends Goal {
    protected final T mob;
    protected final double speedModifier;
    protected final float attackRadius;

    public RangedCrossbowAttackGoal(T mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackRadius = attackRadius;
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
