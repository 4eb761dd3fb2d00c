/*
 * Steers and arms a mob that has a stored troop order. The goal's tick picks a movement point from
 * the order's command, and the static targetTick chooses or clears the mob's attack target. Both
 * fetch the order through TroopOrders.active on every call, so a mob with no order, or one
 * standing outside its owner's area, gets nothing from here. Both limit their costly work to one
 * tick in twenty, staggered by entity id. Area and hostility checks are left to the installed
 * TroopPlatform.
 */
package dev.braritec.rpg.industry;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class TroopGoal extends Goal {
    private final PathfinderMob mob;

    public TroopGoal(PathfinderMob mob) {
        this.mob = mob;
        // Claiming MOVE and JUMP keeps other movement goals from running at the same time as this
        // one. Look and target goals can still run alongside it.
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        TroopOrders.Order o = TroopOrders.active(mob);
        // Combat takes priority: the goal runs only while the mob has no target. The exception is
        // a retreat or cease order, where tick also clears the target.
        return o != null && (mob.getTarget() == null
                || o.command() == TroopCommand.RETREAT.ordinal() || o.cease());
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        TroopOrders.Order o = TroopOrders.active(mob);
        if (o == null) return;
        var level = (ServerLevel) mob.level();
        var action = TroopCommand.values()[o.command()];
        if (o.cease() || action == TroopCommand.RETREAT) mob.setTarget(null);
        if (action == TroopCommand.WAIT) {
            mob.getNavigation().stop();
            return;
        }
        // spread path updates over a second, keyed by entity id
        if (level.getGameTime() % 20 != Math.floorMod(mob.getId(), 20)) return;
        // The post is the default destination. FOLLOW and FORMATION also fall back to it when the
        // owner is offline or in another level.
        var goal = o.post();
        if (action == TroopCommand.FOLLOW || action == TroopCommand.FORMATION) {
            var owner = level.getServer().getPlayerList().getPlayer(o.owner());
            if (owner != null && owner.level() == level) {
                goal = owner.blockPosition();
                if (action == TroopCommand.FORMATION) {
                    // Formation slots 0..7 form a grid three wide behind the owner. x is -2, 0 or
                    // 2 and z is 2, 4 or 6; slot 4 gives (0, 0, 4) and slot 6 gives (-2, 0, 6).
                    goal = goal.offset((o.formation() % 3 - 1) * 2, 0, (o.formation() / 3 + 1) * 2);
                }
            }
        } else if (action == TroopCommand.RETREAT) {
            goal = o.home();
        } else if (action == TroopCommand.PATROL || action == TroopCommand.WANDER) {
            // The phase advances every 100 ticks and is shifted by entity id, so mobs spread out.
            // Phases 0 to 3 mean +x, +z, -x and -z at the given radius; PATROL in phase 2 targets
            // post plus (-6, 0, 0).
            int phase = Math.floorMod((int) (level.getGameTime() / 100) + mob.getId(), 4);
            int radius = action == TroopCommand.PATROL ? 6 : 10;
            goal = o.post().offset(phase == 0 ? radius : phase == 2 ? -radius : 0, 0,
                    phase == 1 ? radius : phase == 3 ? -radius : 0);
        }
        // A point outside the owner's area or in an unloaded chunk is replaced by the post.
        if (!TroopPlatform.get().inside(level, o.owner(), o.home(), goal) || !level.hasChunkAt(goal)) {
            goal = o.post();
        }
        // Within two blocks of the goal's bottom centre (squared distance 4), the mob counts as
        // arrived and navigation is stopped.
        if (mob.distanceToSqr(Vec3.atBottomCenterOf(goal)) > 4) {
            mob.getNavigation().moveTo(goal.getX() + 0.5, goal.getY(), goal.getZ() + 0.5, 1.0f);
        } else {
            mob.getNavigation().stop();
        }
    }

    /**
     * Clears the target whenever the mob is out of budget, ceased or retreating. On every call it
     * drops a target the platform no longer counts as an enemy. It searches for a new target only
     * on the staggered tick, and only sets one that is in line of sight; otherwise the current
     * target stays.
     */
    public static void targetTick(PathfinderMob mob) {
        TroopOrders.Order o = TroopOrders.active(mob);
        if (o == null) return;
        var l = (ServerLevel) mob.level(); if (!TroopBudget.active(mob) || o.cease() || o.command() == TroopCommand.RETREAT.ordinal()) {
            mob.setTarget(null); return;
        }
        if (mob.getTarget() != null && !TroopPlatform.get().enemy(mob, o.owner(), o.home(), mob.getTarget())) {
            mob.setTarget(null);
        }
        if (l.getGameTime() % 20 != Math.floorMod(mob.getId(), 20)) return;
        LivingEntity target = null;
        // FOCUS uses its ordered entity only if that entity is loaded in this level, within 32
        // blocks (1024 squared) and still an enemy.
        if (o.command() == TroopCommand.FOCUS.ordinal() && o.target().isPresent()
                && l.getEntity(o.target().get()) instanceof LivingEntity e && mob.distanceToSqr(e) <= 1024
                && TroopPlatform.get().enemy(mob, o.owner(), o.home(), e)) {
            target = e;
        }
        // DEFEND and PATROL pick the nearest enemy inside the mob's box grown 16 blocks on every
        // side.
        if (target == null && (o.command() == TroopCommand.DEFEND.ordinal()
                || o.command() == TroopCommand.PATROL.ordinal())) {
            target = l.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(16),
                    e -> TroopPlatform.get().enemy(mob, o.owner(), o.home(), e)).stream()
                    .min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
        }
        if (target != null && mob.hasLineOfSight(target)) mob.setTarget(target);
    }
}
