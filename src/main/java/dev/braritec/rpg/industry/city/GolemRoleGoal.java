/*
 * Moves a golem to the fighting distance of its role while it has a hostile target. tick keeps the
 * golem looking at the target and freezes movement during any ability phase other than 0.
 * Otherwise it backs away, closes in or holds still, depending on role range, distance and line of
 * sight.
 */
package dev.braritec.rpg.industry.city;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.phys.Vec3;

public final class GolemRoleGoal extends Goal {
    private final IronGolem golem;

    public GolemRoleGoal(IronGolem golem) {
        this.golem = golem;
        // Claims movement and looking, so other goals that use those flags do not run at the same
        // time.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() { return GolemAbilities.hostile(golem, golem.getTarget()); }

    @Override
    public boolean canContinueToUse() { return canUse(); }

    @Override
    public void tick() {
        LivingEntity target = golem.getTarget();
        if (target == null) return;
        golem.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (GolemAbilities.phase(golem) != 0) {
            golem.getNavigation().stop();
            return;
        }
        GolemRole role = GolemCatalog.spec(golem).role();
        // Preferred reach per role, in blocks: ranged 11, support 8, interceptor 5, guardian 2.5.
        double range = role == GolemRole.RANGED ? 11.0 : role == GolemRole.SUPPORT ? 8.0 : role == GolemRole.INTERCEPTOR ? 5.0 : 2.5;
        // This is a squared distance, so it is compared against 25 for 5 blocks and against range
        // squared, e.g. 121 for ranged.
        double distance = golem.distanceToSqr(target);
        // Ranged and support golems back away from targets that get too close
        if ((role == GolemRole.RANGED || role == GolemRole.SUPPORT) && distance < 25) {
            // Aims 4 blocks straight away from the target in the horizontal plane, keeping the
            // golem's own height.
            Vec3 away = golem.position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(4).add(golem.position());
            golem.getNavigation().moveTo(away.x, away.y, away.z, 1.0);
        } else if (distance > range * range || !golem.hasLineOfSight(target)) {
            golem.getNavigation().moveTo(target, 1.0);
        } else {
            golem.getNavigation().stop();
        }
    }

    @Override
    public void stop() { golem.getNavigation().stop(); }
}
