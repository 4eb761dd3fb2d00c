// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: a target goal that picks the nearest entity of the class it targets that its selector lets through.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected final int randomInterval;
    protected final boolean mustSee;
    protected final boolean mustReach;
    protected final TargetingConditions.Selector selector;
    protected LivingEntity target;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, TargetingConditions.Selector selector) {
        this.mob = mob;
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
        this.selector = selector;
        setFlags(java.util.EnumSet.of(Goal.Flag.TARGET));
    }

    /** Now and then (one chance in randomInterval) the mob looks for the nearest entity of the class it may attack within its follow range (seen, where it must see). */
    @Override
    public boolean canUse() {
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0 || !(mob.level() instanceof ServerLevel level)) return false;
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        TargetingConditions conditions = TargetingConditions.forCombat().range(range).selector(selector);
        target = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range),
                candidate -> conditions.test(level, mob, candidate) && (!mustSee || mob.getSensing().hasLineOfSight(candidate))).stream()
                .min(java.util.Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        return target != null;
    }

    /** The mob keeps its target while it lives, may be attacked and stays within its follow range. */
    @Override
    public boolean canContinueToUse() {
        LivingEntity current = mob.getTarget();
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        return current != null && current.isAlive() && mob.canAttack(current) && mob.distanceToSqr(current) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        target = null;
    }
}
