/*
 * Runs a timed special-ability cycle for iron golems whose role comes from GolemCatalog. Per-golem
 * state sits in a WeakHashMap, so an entry lasts only as long as the golem is reachable. tick is
 * called each server tick: on first sight it balances attributes and installs the role goal once.
 * It then counts down the cooldown, holds the golem still during recovery and telegraphs the
 * windup with particles. When the windup ends it calls release. begin starts a windup, either from
 * tick when the target is in range or from request, and hostile gates every target choice along
 * the way.
 */
package dev.braritec.rpg.industry.city;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.AdventureWorld;
import dev.braritec.rpg.industry.CombatSignals;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.TroopPlatform;

import java.util.Comparator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class GolemAbilities {
    private static final Map<IronGolem, State> STATES = new WeakHashMap<>();

    /**
     * The cooldown starts at 40, so a newly tracked golem waits 40 ticks before its first ability.
     * The installed flag is false again after restore, so the goal is added again.
     */
    private static class State { boolean installed; int windup, recovery, cooldown = 40; Vec3 aim; UUID target; }
    public static boolean hostile(IronGolem golem, LivingEntity victim) {
        // The checks run in order: basic validity, then adventure worlds, then the platform's
        // explicit answer, then an active order, then the default rule of non-player monsters
        // only.
        if (victim == null || !victim.isAlive() || victim == golem || golem.isAlliedTo(victim) || !TroopBudget.active(golem)) return false;
        if (AdventureWorld.managed(golem.level())) return AdventureGames.guardianEnemy(golem, victim);
        var platform = TroopPlatform.get(); if (platform != null) { Boolean answer = platform.defenseTarget(golem, victim); if (answer != null) return answer; }
        var order = TroopOrders.active(golem); if (order != null) return !order.cease() && platform.enemy(golem, order.owner(), order.home(), victim);
        return !(victim instanceof Player) && victim instanceof Monster && golem.canAttack(victim);
    }

    public static void balance(IronGolem golem) {
        // Keeps the health fraction across the change in max health; for example, 50/100 becoming
        // a max of 200 gives 100. A non-positive old max counts as full health.
        GolemCatalog.Spec spec = GolemCatalog.spec(golem); double old = golem.getMaxHealth(); float fraction = old <= 0 ? 1 : (float) (golem.getHealth() / old);
        CombatSignals.clearLegacyProfile(golem); golem.getAttribute(Attributes.MAX_HEALTH).setBaseValue(spec.health()); golem.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(spec.damage());
        golem.getAttribute(Attributes.ARMOR).setBaseValue(spec.armor()); golem.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(spec.role() == GolemRole.GUARDIAN ? 2 : 0);
        golem.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(spec.speed()); golem.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(spec.role() == GolemRole.GUARDIAN ? .75 : .2);
        golem.setHealth(Math.min(golem.getMaxHealth(), golem.getMaxHealth() * fraction));
    }
    // 0 = idle, 1 = winding up, 2 = recovering
    public static int phase(IronGolem golem) { State s = STATES.get(golem); return s == null ? 0 : s.windup > 0 ? 1 : s.recovery > 0 ? 2 : 0; }
    /**
     * Untracked golems report 40, matching the default cooldown of a new State.
     */
    public static int remaining(IronGolem golem) { State s = STATES.get(golem); return s == null ? 40 : Math.max(s.cooldown, s.windup + s.recovery); }
    public static void restore(IronGolem golem, int ticks) {
        // Replaces any existing state, so an in-progress windup or recovery is dropped. The
        // cooldown is forced into 40..240.
        State state = new State(); state.cooldown = Math.clamp(ticks, 40, 240); STATES.put(golem, state); balance(golem);
    }
    /**
     * Damage is raised 25% only while the golem is recovering; for example, 8 becomes 10.
     */
    public static float incoming(IronGolem golem, float amount) { return phase(golem) == 2 ? amount * 1.25F : amount; }
    public static boolean request(IronGolem golem, LivingEntity target) {
        if (!(golem.level() instanceof ServerLevel) || !hostile(golem, target)) return false; State state = STATES.computeIfAbsent(golem, ignored -> new State());
        // A new windup starts only when the golem is fully idle and its cooldown has reached zero.
        if (state.windup > 0 || state.recovery > 0 || state.cooldown > 0) return false; begin(golem, target, state); return true;
    }

    private static void begin(IronGolem golem, LivingEntity target, State state) {
        GolemRole role = GolemCatalog.spec(golem).role(); state.target = target.getUUID();
        // Guardians and supports centre their effect on themselves. Other roles lock onto where
        // the target stood at this moment, and the point is not updated if the target moves.
        state.aim = role == GolemRole.GUARDIAN || role == GolemRole.SUPPORT ? golem.position() : target.position();
        state.windup = switch (role) { case GUARDIAN -> 24; case INTERCEPTOR -> 16; case SUPPORT -> 20; case RANGED -> 24; };
        golem.getNavigation().stop(); CombatSignals.sound(golem, role == GolemRole.RANGED || role == GolemRole.SUPPORT ? SoundEvents.AMETHYST_BLOCK_CHIME : SoundEvents.IRON_GOLEM_ATTACK, .65F);
    }

    public static void tick(IronGolem golem) {
        if (!(golem.level() instanceof ServerLevel level) || golem.isNoAi()) return; State state = STATES.computeIfAbsent(golem, ignored -> { balance(golem); return new State(); });
        if (!state.installed) { golem.getGoalSelector().addGoal(0, new GolemRoleGoal(golem)); state.installed = true; }
        // The cooldown keeps counting down during windup and recovery, so these overlap; for
        // example, a 60-tick cooldown set at release has 20 ticks used up by the recovery that
        // follows.
        GolemCatalog.Spec spec = GolemCatalog.spec(golem); GolemRole role = spec.role(); if (state.cooldown > 0) state.cooldown--;
        if (state.recovery > 0) { state.recovery--; golem.getNavigation().stop(); return; }
        if (state.windup > 0) {
            golem.getNavigation().stop(); golem.setDeltaMovement(golem.getDeltaMovement().multiply(0, 1, 0));
            // If the target vanished or stopped being hostile, the windup is aborted with a
            // 40-tick cooldown instead of the role's full cooldown.
            Entity e = level.getEntity(state.target); if (!(e instanceof LivingEntity target) || !hostile(golem, target)) { state.windup = 0; state.cooldown = 40; return; }
            // Particles show every fourth windup tick. The guardian and ranged rings use the same
            // radii as the damage area in release.
            if (state.windup % 4 == 0) {
                if (role == GolemRole.INTERCEPTOR) CombatSignals.line(level, golem.position().add(0, .3, 0), state.aim.add(0, .3, 0), ParticleTypes.CRIT);
                else CombatSignals.ring(level, state.aim, role == GolemRole.GUARDIAN ? 2.8 : role == GolemRole.SUPPORT ? 1.3 : .85,
                    role == GolemRole.RANGED ? ParticleTypes.ENCHANT : ParticleTypes.END_ROD);
            }
            if (--state.windup == 0) { release(golem, state, target); state.recovery = role == GolemRole.INTERCEPTOR ? 28 : 20; state.cooldown = role == GolemRole.SUPPORT ? 160 : role == GolemRole.RANGED ? 100 : 60; }
            return;
        }
        LivingEntity target = golem.getTarget(); if (!hostile(golem, target)) return; double d2 = golem.distanceToSqr(target);
        // These are trigger distances in blocks, compared against the squared distance. Ranged
        // also needs at least 3 blocks (d2 ≥ 9), so it will not fire point-blank.
        double ready = role == GolemRole.RANGED ? 16 : role == GolemRole.SUPPORT ? 10 : role == GolemRole.INTERCEPTOR ? 6 : 3;
        if (state.cooldown == 0 && d2 <= ready * ready && golem.hasLineOfSight(target) && (role != GolemRole.RANGED || d2 >= 9)) begin(golem, target, state);
    }

    private static void release(IronGolem golem, State state, LivingEntity target) {
        // A golem outside its troop budget still completes the cycle, but the release has no
        // effect.
        ServerLevel level = (ServerLevel) golem.level(); GolemCatalog.Spec spec = GolemCatalog.spec(golem); GolemRole role = spec.role(); if (!TroopBudget.active(golem)) return;
        // Support heals 4 to the most injured ally in its defense group, judged by health
        // fraction. The ally must be within 8 blocks (64 squared) and in line of sight.
        if (role == GolemRole.SUPPORT) { var pool = TroopPlatform.get() == null ? null : TroopPlatform.get().defenseGroup(golem); if (pool == null) return; var best = pool.stream().filter(mob -> mob != golem && TroopBudget.active(mob) && mob.getHealth() < mob.getMaxHealth() && golem.distanceToSqr(mob) <= 64 && golem.hasLineOfSight(mob)).min(Comparator.comparingDouble(mob -> mob.getHealth() / mob.getMaxHealth())).orElse(null); if (best != null) { best.heal(4); CombatSignals.line(level, golem.getEyePosition(), best.getEyePosition(), ParticleTypes.HEART); } return; }
        // The dash goes only horizontally, up to 5 blocks, in half-block steps measured from the
        // start position. It stops at the first step that collides or lacks a solid block below,
        // then strikes only if the target is within 2 blocks; slowness is applied only when the
        // hit lands.
        if (role == GolemRole.INTERCEPTOR) { Vec3 delta = state.aim.subtract(golem.position()).multiply(1, 0, 1); double range = Math.min(5, delta.length()); Vec3 dir = delta.normalize(); Vec3 previous = golem.position(); for (double d = .5; d <= range; d += .5) { Vec3 next = previous.add(dir.scale(d)); if (!level.noCollision(golem, golem.getBoundingBox().move(next.subtract(golem.position()))) || !level.getBlockState(BlockPos.containing(next).below()).isSolid()) break; golem.setPos(next.x, next.y, next.z); } if (hostile(golem, target) && golem.distanceToSqr(target) <= 4 && golem.hasLineOfSight(target) && hit(golem, target, spec.damage())) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0), golem); return; }
        // Guardian and ranged hits need a clear line to a point 1 block above the centre, or the
        // whole release is skipped.
        double radius = role == GolemRole.GUARDIAN ? 2.8 : .85; Vec3 center = state.aim; if (!CombatSignals.clear(golem, center.add(0, 1, 0))) return;
        if (role == GolemRole.RANGED) CombatSignals.line(level, golem.getEyePosition(), center.add(0, 1, 0), ParticleTypes.END_ROD);
        // The box spans from 0.5 below to 2.5 above the centre, and the predicate then trims it to
        // a horizontal circle of the given radius.
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, new AABB(center.x - radius, center.y - .5, center.z - radius, center.x + radius, center.y + 2.5, center.z + radius),
                candidate -> hostile(golem, candidate) && golem.hasLineOfSight(candidate) && Math.pow(candidate.getX() - center.x, 2) + Math.pow(candidate.getZ() - center.z, 2) <= radius * radius))
            hit(golem, victim, role == GolemRole.RANGED ? (float) (spec.cost() == 7 ? 10 : 8) : spec.damage());
    }
    /**
     * Returns whether the damage was actually applied, which the interceptor uses to decide
     * whether to add slowness.
     */
    private static boolean hit(IronGolem golem, LivingEntity victim, float damage) { return victim.hurtServer((ServerLevel) golem.level(), golem.damageSources().mobAttack(golem), damage); }

    private GolemAbilities() {}
}
