/*
 * Turns vanilla melee into announced strikes. Instead of hitting at once, a mob whose type has a
 * windup delay swings, stops, shows crit particles and records the target, then resolves the hit
 * once the delay has passed. The pending target, strike time and facing are per-goal state.
 * canContinueToUse is extended so the goal keeps running until a pending strike resolves. stop
 * clears that state along with the shared commit time and pose. Mobs supported by the adventure
 * combat goal, and types with zero windup, keep vanilla behaviour.
 */
package dev.braritec.rpg.mobai.life.mixin;

import dev.braritec.rpg.mobai.life.AdventureCombatGoal;
import dev.braritec.rpg.mobai.life.LivingWorldPose;
import dev.braritec.rpg.mobai.life.LivingWorldRules;
import dev.braritec.rpg.mobai.life.LivingWorldState;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MeleeAttackGoal.class)
abstract class AnnouncedMeleeMixin {
    @Shadow @Final protected PathfinderMob mob;
    @Shadow protected abstract boolean canPerformAttack(LivingEntity target);
    @Shadow protected abstract void resetAttackCooldown();

    /**
     * Game time at which the pending strike may resolve; only meaningful while forest$pending is
     * set.
     */
    @Unique private long forest$strikeAt;
    @Unique private LivingEntity forest$pending;
    /**
     * Horizontal unit vector from mob to target when the windup began, used to check that zombies
     * and spiders still face the target.
     */
    @Unique private Vec3 forest$direction = Vec3.ZERO;

    @Inject(method = "canContinueToUse", at = @At("RETURN"), cancellable = true)
    private void forest$finishPendingAttack(
            CallbackInfoReturnable<Boolean> ci) {
        LivingEntity target = forest$pending;
        // Only a false result is overridden. While a strike is pending and the target is still
        // alive, attackable, not allied, inside home, in melee range and visible, the goal keeps
        // running so the windup is not lost.
        if (!ci.getReturnValueZ() && target != null
                && mob.getTarget() == target && mob.isAlive()
                && target.isAlive()
                && EntitySelector.NO_CREATIVE_OR_SPECTATOR.test(target)
                && mob.canAttack(target) && !mob.isAlliedTo(target)
                && mob.isWithinHome(target.blockPosition())
                && mob.isWithinMeleeAttackRange(target)
                && mob.getSensing().hasLineOfSight(target)) {
            ci.setReturnValue(true);
        }
    }

    @Inject(method = "checkAndPerformAttack", at = @At("HEAD"), cancellable = true)
    private void forest$announce(LivingEntity target, CallbackInfo ci) {
        if (AdventureCombatGoal.supports(mob)) return;
        // The delay is looked up by the entity type's registry id string, and 0 means the type has
        // no announced attack.
        int delay = LivingWorldRules.windupTicks(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString());
        if (delay == 0 || !(mob.level() instanceof ServerLevel level)) return;
        // From here on, vanilla's immediate attack never runs for this mob; every hit goes through
        // the pending state below.
        ci.cancel();
        if (forest$pending != null) {
            mob.getNavigation().stop();
            // While still winding up, navigation stays stopped and the tick ends without a hit.
            // For example, a delay of 10 started at game time 100 resolves at the first call at
            // time 110 or later.
            if (level.getGameTime() < forest$strikeAt) {
                return;
            }
            LivingEntity announced = forest$pending;
            // Pending state, commit time and pose are cleared before validating. A failed check
            // therefore still ends the windup, and the next call may start a new one.
            forest$pending = null;
            LivingWorldState.of(mob).meleeCommitUntil = 0L;
            LivingWorldPose.clear(mob);
            // Zombies and spiders only land the strike if the target stayed in front of them
            boolean valid = announced == target && target.isAlive()
                    && canPerformAttack(target) && (!(mob instanceof Zombie
                    || mob instanceof Spider) || target.position()
                    .subtract(mob.position()).multiply(1, 0, 1)
                    .normalize().dot(forest$direction) > 0.55);
            // The cooldown resets whether or not the hit lands, so a dodged strike still costs the
            // mob its attack interval.
            resetAttackCooldown();
            if (valid) {
                mob.swingForAttack(InteractionHand.MAIN_HAND);
                mob.doHurtTarget(level, target);
            }
        } else if (canPerformAttack(target)) {
            if (mob instanceof Zombie) {
                long now = level.getGameTime();
                // At most two nearby zombies may be winding up on the same target
                long occupied = level.getEntitiesOfClass(Zombie.class,
                        mob.getBoundingBox().inflate(4.0),
                        other -> other != mob && other.getTarget() == target
                                && mob.hasLineOfSight(other)
                                && LivingWorldState.of(other).meleeCommitUntil > now)
                        .stream().limit(2).count();
                if (occupied >= 2) return;
            }
            // A new windup records the target, resolve time and facing. It also publishes the
            // commit time to shared state so nearby zombies count this one as occupied.
            forest$pending = target;
            forest$strikeAt = level.getGameTime() + delay;
            forest$direction = target.position().subtract(mob.position())
                    .multiply(1, 0, 1).normalize();
            LivingWorldState.of(mob).meleeCommitUntil = forest$strikeAt;
            LivingWorldPose.begin(mob, (byte) 1, forest$strikeAt);
            mob.getNavigation().stop();
            mob.swingForAttack(InteractionHand.MAIN_HAND);
            level.sendParticles(ParticleTypes.CRIT, mob.getX(),
                    mob.getEyeY(), mob.getZ(), 2, 0.15, 0.1, 0.15, 0);
        }
    }

    @Inject(method = "stop", at = @At("TAIL"))
    private void forest$cancel(CallbackInfo ci) {
        // Clears the windup whenever the goal stops, so a later start never resolves a stale
        // target.
        forest$pending = null;
        LivingWorldState.of(mob).meleeCommitUntil = 0L;
        LivingWorldPose.clear(mob);
    }
}
