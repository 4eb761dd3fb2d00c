// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal: a goal kept with its settings; the stand-in does not run it.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RangedBowAttackGoal<T extends Mob> extends Goal {
    protected final T mob;
    protected final double speedModifier;
    protected final int attackIntervalMin;
    protected final float attackRadius;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadius = attackRadius;
    }

    @Override
    public boolean canUse() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
    }
}
