// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: a goal that targets the last attacker.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public class HurtByTargetGoal extends Goal {
    protected final PathfinderMob mob;
    private final Class<?>[] toIgnoreDamage;
    private int timestamp;

    public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) {
        this.mob = mob;
        this.toIgnoreDamage = toIgnoreDamage;
        setFlags(java.util.EnumSet.of(Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // toIgnoreDamage is never checked, unlike Minecraft, where an attacker of one of those
        // classes is not targeted.
        return mob.getLastHurtByMob() != null && mob.getLastHurtByMobTimestamp() != timestamp;
    }

    @Override
    public void start() {
        mob.setTarget(mob.getLastHurtByMob());
        timestamp = mob.getLastHurtByMobTimestamp();
    }
}
