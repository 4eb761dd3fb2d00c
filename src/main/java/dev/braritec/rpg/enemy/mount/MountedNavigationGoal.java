/*
 * Drives a formation mount toward the target of the rider it carries and attacks in melee on its
 * behalf. canUse finds the rider among the mount's passengers by the companion id in the formation
 * data, and tick reads that cached rider's target each tick. The goal stops whenever the rider is
 * gone or its target dies.
 */
package dev.braritec.rpg.enemy.mount;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.enemy.EnemyRuntime;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class MountedNavigationGoal extends Goal {
    /**
     * Path requests are throttled to one every 10 ticks while the mount is out of melee range.
     */
    private static final int REPATH_INTERVAL_TICKS = 10;
    private final Mob mount;
    private Mob rider;
    /**
     * Ticks left until the next melee hit. It is set to 20 after a hit and is not reset in stop,
     * so it carries over between activations.
     */
    private int attackCooldown;
    private int navigationCooldown;

    public MountedNavigationGoal(Mob mount) {
        this.mount = mount;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        MountedFormationData formation = EnemyRuntime.formation(mount);
        if (formation == null || formation.role() != FormationRole.MOUNT) return false;
        // Only a passenger whose UUID matches formation.companionId and that is a Mob counts as
        // the rider. Other passengers are ignored.
        rider = mount.getPassengers().stream().filter(entity -> entity.getUUID().equals(formation.companionId())).filter(Mob.class::isInstance).map(Mob.class::cast).findFirst().orElse(null);
        return rider != null && rider.getTarget() != null && rider.getTarget().isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = rider == null ? null : rider.getTarget();
        if (target == null) return;
        // Movement halts unless the level is server-side, the mount can see the target, and
        // CreatureAccess allows both the mount's and the target's block positions.
        if (!(mount.level() instanceof ServerLevel observed)
                || !mount.hasLineOfSight(target)
                || !CreatureAccess.allows(observed, mount.blockPosition(), null)
                || !CreatureAccess.allows(observed, target.blockPosition(), null)) {
            mount.getNavigation().stop();
            return;
        }
        mount.setTarget(target);
        mount.getLookControl().setLookAt(target, 30.0F, 30.0F);
        if (attackCooldown > 0) attackCooldown--;
        if (navigationCooldown > 0) navigationCooldown--;
        // Out of melee range, the goal repaths at speed 1.2 once navigationCooldown reaches zero
        // and skips any attack that tick.
        if (!mount.isWithinMeleeAttackRange(target)) {
            if (navigationCooldown == 0) {
                LoadedMobNavigation.moveExact(mount, target.blockPosition(), 1.2);
                navigationCooldown = REPATH_INTERVAL_TICKS;
            }
            return;
        }
        mount.getNavigation().stop();
        // In range, the mount stands still and hits at most once every 20 ticks, and only with a
        // clear sensed line of sight.
        if (attackCooldown == 0 && mount.getSensing().hasLineOfSight(target) && mount.level() instanceof ServerLevel level) {
            mount.doHurtTarget(level, target);
            attackCooldown = 20;
        }
    }

    @Override
    public void stop() {
        mount.getNavigation().stop();
        // Clearing the rider forces the next canUse to look it up again among the passengers.
        rider = null;
        navigationCooldown = 0;
    }

}
