/*
 * Runs a forest creature's melee as a cycle: approach until in reach, then a telegraphed wind-up
 * locked to a committed target and direction. Mimics and long-charging night werewolves follow the
 * wind-up with a lunge; everything then recovers before approaching again. Phase, countdown and
 * direction are fields carried across ticks, which is why the goal updates every tick. interrupt
 * lets outside code cut a wind-up or lunge short into recovery once a reservation succeeds.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.spawn.ArmorVeteranTactics;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class CreatureCombatGoal extends Goal {
    private final ForestCreature mob;
    private LivingEntity committed;
    /**
     * Horizontal unit vector toward the target, fixed when a wind-up begins; the strike check, the
     * lunge, knockback and sidesteps all use it.
     */
    private Vec3 direction = Vec3.ZERO;
    // 0 = approach, 1 = wind-up, 2 = recovery, 3 = lunge
    private int phase;
    private int ticks;
    private int pathDelay;
    private boolean longCharge;

    public CreatureCombatGoal(ForestCreature mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        // Distances are squared, so 256 allows targets within 16 blocks.
        return !mob.petrified && mob.transformationTicks == 0
                && target != null && target.isAlive()
                && mob.canAttack(target) && !mob.isAlliedTo(target)
                && mob.distanceToSqr(target) <= 256;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        // Starting in recovery with 30 ticks gives a pause before the first approach.
        phase = 2;
        ticks = 30;
        pathDelay = 0;
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        mob.setDeltaMovement(0D, mob.getDeltaMovement().y, 0D);
        mob.pose((byte) 0);
        committed = null;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean sight = mob.getSensing().hasLineOfSight(target);
        if (phase == 2) {
            mob.pose((byte) 2);
            // Fires once per recovery, when the countdown passes 29. It steps 1.2 blocks
            // perpendicular to the locked direction, with the side picked by entity id parity, and
            // only onto an allowed position with solid ground below.
            if (mob.kind == CreatureKind.TROLL && ticks == 29) {
                Vec3 side = new Vec3(-direction.z, 0D, direction.x).scale(mob.getId() % 2 == 0 ? 1.2D : -1.2D);
                var q = BlockPos.containing(mob.position().add(side));
                if (mob.level() instanceof ServerLevel l && (CreatureAccess.allows(l, q, null)
                        && l.getBlockState(q.below()).isSolid())) LoadedMobNavigation.moveExact(mob, q, .65D);
            }
            if (--ticks <= 0) phase = 0;
            return;
        }
        if (phase == 1) {
            // A short-charging werewolf keeps its sidestep path until the countdown drops below
            // 14; every other wind-up halts navigation.
            if (mob.kind != CreatureKind.WEREWOLF || longCharge || ticks < 14) mob.getNavigation().stop();
            mob.pose(mob.kind == CreatureKind.WEREWOLF && longCharge ? (byte) 7 : (byte) 1);
            if (--ticks > 0) return;
            // When the wind-up ends, mimics and long-charging night werewolves lunge instead of
            // striking in place: 8 ticks for mimics, 10 for werewolves.
            if (mob.kind == CreatureKind.MIMIC || (mob.kind == CreatureKind.WEREWOLF && mob.nightForm && longCharge)) {
                phase = 3;
                ticks = mob.kind == CreatureKind.MIMIC ? 8 : 10;
                return;
            }
            // The strike lands only if the target is still the committed one, visible, in melee
            // range and in front of the locked direction according to CreatureRules.frontal.
            if (target == committed && sight && mob.isWithinMeleeAttackRange(target)
                    && CreatureRules.frontal(target.position().subtract(mob.position())
                    .multiply(1d, 0d, 1d).normalize().dot(direction))) {
                mob.swingForAttack(InteractionHand.MAIN_HAND);
                if (mob.doHurtTarget((ServerLevel) mob.level(), target) && mob.kind == CreatureKind.TROLL) {
                    // Knockback is given the reversed direction, which pushes the target onward
                    // along the troll's facing, away from it.
                    target.knockback(.8D, -direction.x, -direction.z, mob.damageSources().mobAttack(mob), 0F);
                }
            }
            recover(); return;
        }
        if (phase == 3) {
            // Hitting a wall or running out of lunge ticks goes straight to recovery.
            if (mob.horizontalCollision || --ticks <= 0) { recover(); return; }
            mob.pose(mob.kind == CreatureKind.WEREWOLF && longCharge ? (byte) 7 : (byte) 1);
            var landing = BlockPos.containing(mob.position().add(direction.scale(.9D)));
            // Stops before an unloaded chunk or air 0.9 blocks ahead, so a lunge does not carry
            // off a ledge.
            if (!mob.level().hasChunkAt(landing) || mob.level().getBlockState(landing.below()).isAir()) { recover(); return; }
            // Horizontal speed is set every tick while vertical velocity is kept, so gravity still
            // acts during the lunge.
            mob.setDeltaMovement(direction.scale(mob.kind == CreatureKind.MIMIC ? .45D : .55D).add(0D, mob.getDeltaMovement().y, 0D));
            // One hit ends the lunge; unlike the wind-up strike, no frontal check applies.
            if (target == committed && sight && mob.isWithinMeleeAttackRange(target)) {
                mob.doHurtTarget((ServerLevel) mob.level(), target); recover(); return;
            }
            return;
        }
        mob.getLookControl().setLookAt(target, 15F, 15F);
        // Mimics and night werewolves begin a wind-up from up to 6 blocks (36 squared); others
        // need melee range.
        boolean inReach = mob.kind == CreatureKind.MIMIC || (mob.kind == CreatureKind.WEREWOLF && mob.nightForm)
                ? mob.distanceToSqr(target) <= 36D : mob.isWithinMeleeAttackRange(target);
        if (sight && inReach) {
            direction = target.position().subtract(mob.position()).multiply(1d, 0d, 1d).normalize();
            // A night werewolf farther than 3 blocks (9 squared) winds up for 28 ticks and then
            // lunges. A closer one sidesteps 0.9 blocks and strikes in place after 20.
            longCharge = mob.kind == CreatureKind.WEREWOLF && mob.nightForm && mob.distanceToSqr(target) > 9D;
            committed = target;
            phase = 1;
            ticks = mob.kind == CreatureKind.MIMIC ? 28 : longCharge ? 28 : 20;
            mob.pose(mob.kind == CreatureKind.WEREWOLF && longCharge ? (byte) 7 : (byte) 1);
            if (mob.kind == CreatureKind.WEREWOLF && mob.nightForm && !longCharge) {
                Vec3 side = new Vec3(-direction.z, 0D, direction.x).scale(mob.getId() % 2 == 0 ? .9D : -.9D);
                LoadedMobNavigation.moveExact(mob, BlockPos.containing(mob.position().add(side)), .8D);
            }
            mob.playSound(CreatureSounds.sound(mob.kind, CreatureSounds.Cue.WARNING), .65F, 1F);
        } else if (sight && --pathDelay <= 0) {
            pathDelay = 10;
            LoadedMobNavigation.moveExact(mob, ArmorVeteranTactics.creatureApproach(mob, target), 1.0D);
        } else if (!sight) mob.getNavigation().stop();
    }

    private void recover() {
        phase = 2;
        // Mimics recover for 50 ticks, all others for 30.
        ticks = mob.kind == CreatureKind.MIMIC ? 50 : 30;
        mob.setDeltaMovement(0D, mob.getDeltaMovement().y, 0D);
        mob.pose((byte) 2);
    }

    public boolean interrupt() {
        // Only a wind-up or lunge can be cut short, and only if BallistaControlState grants this
        // mob a reservation at the current overworld game time. Otherwise it returns false and the
        // attack continues.
        if ((phase != 1 && phase != 3) || !(mob.level() instanceof ServerLevel l)
                || !BallistaControlState.get(l.getServer()).reserve(mob.getUUID(),
                l.getServer().overworld().getGameTime(), 0, 120)) return false;
        recover();
        // Recovery is stretched to at least 40 ticks: a 30-tick recovery becomes 40, while a
        // mimic's 50 stays.
        ticks = Math.max(ticks, 40);
        return true;
    }
}
