/*
 * Runs a per-mob attack state machine for husks, wither skeletons, slimes, magma cubes and
 * non-trident drowned. Phase 0 approaches the target or waits out the cooldown. Phase 4 is a
 * husk's wait on sand, phase 1 the wind-up, phase 2 the strike or leap, and phase 3 recovery,
 * which returns to 0 with a 20-tick cooldown. The State object belongs to LivingWorldState, so the
 * static owns, cool and interrupt methods see and change the same phase the goal ticks. Outside
 * calls can force a mob into recovery, and each forced recovery opens a guard window that blocks
 * the next one.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.mobai.life.mixin.AdventureCubeAccess;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.skeleton.WitherSkeleton;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Staged wind-up, strike and recovery combat for the supported hostile mobs. */
public final class AdventureCombatGoal extends Goal {
    /**
     * phase uses 0 for idle, 1 for wind-up, 2 for the active strike, 3 for recovery and 4 for the
     * husk's sand wait. ticks counts down the current phase, and cooldown counts down on every
     * tick of the goal.
     */
    public static final class State {
        public int phase;
        public int ticks;
        public int cooldown;
        /** Tick before which another interrupt is ignored. */
        public int interruptUntil;
        public Vec3 direction = Vec3.ZERO;
        public Vec3 landing = Vec3.ZERO;
        public UUID victim;
        public boolean longAttack;
        public boolean hot;
        /** Set while the cube's native landing strike runs. */
        public boolean nativeStrike;
    }

    private final Mob mob;
    private final State state;

    public AdventureCombatGoal(Mob mob) {
        this.mob = mob;
        // The State object is taken from LivingWorldState rather than created here, so the goal
        // and the static helpers share it.
        this.state = LivingWorldState.of(mob).combat;
        setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }

    public static boolean supports(Mob mob) {
        return mob instanceof Husk || mob instanceof WitherSkeleton || mob instanceof Slime
                || mob instanceof MagmaCube || (mob instanceof Drowned && !mob.getMainHandItem().is(Items.TRIDENT));
    }

    /** True while a supported mob is mid-attack or cooling down against a valid nearby target. */
    public static boolean owns(Mob mob) {
        State combat = LivingWorldState.of(mob).combat;
        LivingEntity target = mob.getTarget();
        // A nonzero phase alone is enough, even with no target. A cooldown counts only against a
        // live, attackable, non-allied target within 8 blocks, where 64 is the squared distance.
        return supports(mob) && (combat.phase != 0
                || (combat.cooldown > 0 && target != null && target.isAlive() && mob.canAttack(target)
                    && !mob.isAlliedTo(target) && mob.distanceToSqr(target) < 64D));
    }

    @Override public boolean canUse() {
        if (!supports(mob)) return false;
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive() || !mob.canAttack(target) || mob.isAlliedTo(target)
                || mob.distanceToSqr(target) >= 64D) return false;
        // During cooldown the target need not be in sight.
        return state.cooldown > 0 || Variants.visible((ServerLevel) mob.level(), mob, target);
    }

    @Override public boolean canContinueToUse() {
        // Keeps a running phase alive after canUse fails, for example when sight is lost. This
        // requires ticks left on the phase and a live target, and it also holds during recovery.
        return supports(mob) && (canUse() || (state.phase > 0 && state.ticks > 0
                && mob.getTarget() != null && mob.getTarget().isAlive()));
    }
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void stop() {
        // cooldown and interruptUntil survive stop, so a restarted goal still waits out both.
        state.phase = 0; state.ticks = 0; state.victim = null; mob.getNavigation().stop();
        LivingWorldPose.clear(mob);
    }

    @Override public void tick() {
        ServerLevel level = (ServerLevel) mob.level();
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        CreatureAdventureConfig config = CreatureAdventureConfig.get(level.getServer());
        // The countdown runs even mid-phase, so a long wind-up can eat into the cooldown set
        // afterwards.
        if (state.cooldown > 0) state.cooldown--;
        if (mob instanceof MagmaCube && mob.isInWater() && state.phase == 1) {
            // interrupt may refuse because of its guard window, but hot is cleared regardless, so
            // later particles show smoke instead of flames.
            AdventureCombatGoal.interrupt(mob); state.hot = false;
        }
        if (state.phase == 4) {
            mob.getNavigation().stop();
            LivingWorldPose.begin(mob, (byte) 3, level.getGameTime() + 2);
            if (mob.tickCount % 10 == 0) warning(level);
            // 12.25 is 3.5 blocks squared; the husk holds still until the target comes that close
            // or the 60-tick wait runs out, then begins an ordinary wind-up.
            if (mob.distanceToSqr(target) < 12.25D || --state.ticks <= 0) {
                state.phase = 1;
                state.ticks = config.hostileWindup();
                mob.playSound(SoundEvents.ZOMBIE_AMBIENT, 0.7F, 0.8F);
            }
            return;
        }
        if (state.phase == 3) {
            mob.getNavigation().stop();
            LivingWorldPose.begin(mob, (byte) 2, level.getGameTime() + 2);
            // The pose is renewed each tick with a two-tick expiry, so it lapses as soon as the
            // phase ends.
            if (--state.ticks <= 0) { state.phase = 0; state.cooldown = 20; }
            return;
        }
        if (state.phase == 1) {
            mob.getNavigation().stop();
            // Looks at a point 8 blocks along the locked attack direction, not at the target, so
            // moving sideways during the wind-up can escape the strike's facing check.
            mob.getLookControl().setLookAt(mob.getX() + state.direction.x * 8, mob.getEyeY(), mob.getZ() + state.direction.z * 8);
            LivingWorldPose.begin(mob, mob instanceof Drowned ? (byte) 5 : state.longAttack ? (byte) 4 : (byte) 1, level.getGameTime() + 2);
            if (mob.tickCount % 5 == 0) warning(level);
            if (--state.ticks <= 0) {
                state.phase = 2;
                // Cubes get up to 35 airborne ticks, a wither skeleton's long attack gets a
                // 10-tick lunge, and everything else strikes on the next tick.
                state.ticks = mob instanceof AbstractCubeMob ? 35 : state.longAttack ? 10 : 1;
                if (mob instanceof AbstractCubeMob cube) {
                    cube.jumpFromGround();
                    // Horizontal speed grows with size and is capped at size 4: a size-2 cube gets
                    // 0.22+2*0.035=0.29, and size 4 or larger gets 0.36. The jump's vertical speed
                    // is kept.
                    mob.setDeltaMovement(state.direction.scale(0.22D + Math.min(4, cube.getSize()) * 0.035D)
                            .add(0, mob.getDeltaMovement().y, 0));
                    state.landing = mob.position().add(state.direction.scale(2.5D));
                }
            }
            return;
        }
        if (state.phase == 2) {
            if (mob instanceof AbstractCubeMob cube) {
                if (!mob.onGround()) {
                    // If the cube is still airborne after 35 ticks, it recovers without striking.
                    if (--state.ticks <= 0) recover(config.recoveryTicks());
                    else if (mob.tickCount % 6 == 0) warning(level);
                    return;
                }
                // Only plain slimes of size 1 or less skip the strike; magma cubes strike at any
                // size.
                if (!(cube instanceof Slime) || cube instanceof MagmaCube || cube.getSize() > 1) strike(level, target);
                if (cube instanceof MagmaCube && state.hot) level.sendParticles(ParticleTypes.LAVA, mob.getX(), mob.getY() + 0.1D, mob.getZ(), Math.min(6, cube.getSize() + 1), cube.getBbWidth() * 0.35D, 0.08D, cube.getBbWidth() * 0.35D, 0);
                // Slimes of size 3 or more leave gel where they land; magma cubes never do.
                if (cube.getSize() >= 3 && !(cube instanceof MagmaCube)) AdventureFields.gel(level, mob, mob.position());
                recover(config.recoveryTicks());
                return;
            }
            // The lunge keeps going only while ticks remain, nothing blocks the mob sideways, and
            // the spot 0.4 blocks ahead is loaded and has a solid block below it or the mob is in
            // water. This stops it from pushing off ledges.
            if (state.longAttack && state.ticks > 1 && !mob.horizontalCollision) {
                BlockPos next = BlockPos.containing(mob.position().add(state.direction.scale(0.4D)));
                if (level.hasChunkAt(next) && (!level.getBlockState(next.below()).isAir() || mob.isInWater()))
                    mob.setDeltaMovement(state.direction.scale(0.22D).add(0, mob.getDeltaMovement().y, 0));
            }
            if (--state.ticks <= 0) { strike(level, target); recover(config.recoveryTicks()); }
            return;
        }
        // A cooling mob stands still instead of closing in, even if the target is already in
        // range.
        if (state.cooldown > 0) { mob.getNavigation().stop(); return; }
        double distance = mob.distanceToSqr(target);
        // Start ranges in blocks: cubes 7 and only when on the ground; husks on sand 8; wither
        // skeletons 4.5; all others 3.
        boolean ready = mob instanceof AbstractCubeMob ? mob.onGround() && distance < 49D
                : mob instanceof Husk && level.getBlockState(mob.blockPosition().below()).is(Blocks.SAND) ? distance < 64D
                : distance < (mob instanceof WitherSkeleton ? 20.25D : 9D);
        if (ready && Variants.visible(level, mob, target)) {
            // Every 10 ticks, a wither skeleton that sees another wither skeleton within 6 blocks
            // winding up on the same target sidesteps instead of attacking.
            if (mob instanceof WitherSkeleton && mob.tickCount % 10 == 0) {
                WitherSkeleton companion = level.getEntitiesOfClass(WitherSkeleton.class,
                        mob.getBoundingBox().inflate(6), w -> w != mob && w.getTarget() == target
                        && LivingWorldState.of(w).combat.phase == 1 && mob.hasLineOfSight(w)).stream().limit(2).findFirst().orElse(null);
                if (companion != null) {
                    Vec3 d = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
                    // (-d.z, 0, d.x) is the direction turned a quarter turn. Even entity ids step
                    // to one side and odd ids to the other, so for d=(1,0,0) an even id moves
                    // toward (0,0,1.5).
                    Vec3 side = new Vec3(-d.z, 0, d.x).scale((mob.getId() % 2 == 0 ? 1.0D : -1.0D) * 1.5D);
                    LoadedMobNavigation.moveExact(mob, BlockPos.containing(mob.position().add(side)), 0.7D);
                    return;
                }
            }
            // Cubes only start an attack in a short window of each 45-tick cycle, staggered by entity id.
            if (mob instanceof AbstractCubeMob && Math.floorMod(level.getGameTime() + mob.getId() * 11, 45) > 10) return;
            state.direction = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
            state.victim = target.getUUID();
            // A wither skeleton more than 2.5 blocks away uses the long attack.
            state.longAttack = mob instanceof WitherSkeleton && distance > 6.25D;
            state.hot = mob instanceof MagmaCube;
            // Small slimes bend their leap away from up to three of the lowest-id small peers
            // close by, with a weight of 0.45.
            if (mob instanceof Slime slime && slime.getSize() <= 2) {
                Vec3 apart = Vec3.ZERO;
                for (Slime peer : level.getEntitiesOfClass(Slime.class, mob.getBoundingBox().inflate(1.75),
                        other -> other != mob && other.getSize() <= 2 && other.isAlive() && mob.hasLineOfSight(other)).stream()
                        .sorted(Comparator.comparingInt(Entity::getId)).limit(3).toList())
                    apart = apart.add(mob.position().subtract(peer.position()).multiply(1, 0, 1).normalize());
                // When the pushes nearly cancel out, the sum is not normalized and the direction
                // stays aimed at the target.
                if (apart.lengthSqr() > .01D) state.direction = state.direction.add(apart.normalize().scale(.45D)).normalize();
            }
            // A husk on sand facing a target more than 3.5 blocks away waits in phase 4 for up to
            // 60 ticks instead of winding up at once.
            state.phase = mob instanceof Husk && distance > 12.25D && level.getBlockState(mob.blockPosition().below()).is(Blocks.SAND) ? 4 : 1;
            state.ticks = state.phase == 4 ? 60 : mob instanceof Drowned ? config.drownedWindup()
                    : mob instanceof WitherSkeleton ? state.longAttack ? config.witherCut() : config.witherSweep()
                    : mob instanceof MagmaCube ? config.magmaWindup() : config.hostileWindup();
            mob.playSound(mob instanceof AbstractCubeMob ? SoundEvents.SLIME_SQUISH : mob instanceof Drowned ? SoundEvents.DROWNED_AMBIENT : SoundEvents.SKELETON_AMBIENT, 0.7F, 0.65F);
            warning(level);
        } else if (mob.tickCount % 10 == 0) LoadedMobNavigation.moveExact(mob, target.blockPosition(), 0.8D);
    }

    private void strike(ServerLevel level, LivingEntity target) {
        // The strike fails silently unless the same victim is alive, visible, within 3 blocks for
        // a long attack or 2.5 otherwise, and inside a facing cone. The cone needs a dot product
        // of at least 0.9 (about 26 degrees) for a long attack or 0.4 (about 66 degrees)
        // otherwise. A drowned's strike is also cancelled by a blocking target.
        if (state.victim == null || !state.victim.equals(target.getUUID()) || !target.isAlive()
                || !Variants.visible(level, mob, target) || mob.distanceToSqr(target) > (state.longAttack ? 9D : 6.25D)
                || target.position().subtract(mob.position()).multiply(1, 0, 1).normalize().dot(state.direction)
                < (state.longAttack ? 0.9D : 0.4D) || mob instanceof Drowned && target.isBlocking()) return;
        mob.swingForAttack(InteractionHand.MAIN_HAND);
        // Cubes strike through their native landing attack.
        boolean nativeHit;
        if (mob instanceof AbstractCubeMob cube) {
            state.nativeStrike = true;
            // finally clears nativeStrike even if the landing strike throws, so the flag cannot
            // stay set.
            try { ((AdventureCubeAccess) cube).forest$landingStrike(target); }
            finally { state.nativeStrike = false; }
            // A cube counts as hitting either way; nativeHit matters only for the drowned's grab.
            nativeHit = true;
        } else nativeHit = mob.doHurtTarget(level, target);
        if (nativeHit && mob instanceof Drowned) AdventureFields.grab(level, mob, target);
    }

    private void warning(ServerLevel level) {
        // Warnings show at the mob's body during the active phase and 1.2 blocks ahead along the
        // attack direction otherwise.
        Vec3 point = state.phase == 2 ? mob.position() : mob.position().add(state.direction.scale(1.2D));
        ParticleOptions particle = mob instanceof MagmaCube ? state.hot ? ParticleTypes.FLAME : ParticleTypes.SMOKE
                : mob instanceof Husk && level.getBlockState(mob.blockPosition().below()).is(Blocks.SAND)
                ? new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SAND.defaultBlockState()) : ParticleTypes.CRIT;
        level.sendParticles(particle, point.x, point.y + .15D, point.z, 4, .25D, .08D, .25D, 0);
    }

    /**
     * Clears only horizontal velocity, so a cube that is still falling keeps falling.
     */
    private void recover(int ticks) { state.phase = 3; state.ticks = ticks; state.victim = null; mob.setDeltaMovement(0, mob.getDeltaMovement().y, 0); }

    public static void cool(Mob mob) {
        if (!(mob instanceof MagmaCube)) return;
        State combat = LivingWorldState.of(mob).combat;
        // Does nothing if the mob is already recovering or a guard window is still open.
        // interruptUntil counts the mob's own tickCount, not game time.
        if (combat.phase == 3 || combat.interruptUntil > mob.tickCount) return;
        // The 130-tick guard outlasts the forced 50-tick recovery and blocks interrupt as well.
        combat.interruptUntil = mob.tickCount + 130;
        combat.hot = false;
        combat.phase = 3;
        combat.ticks = 50;
        combat.victim = null;
        LivingWorldPose.begin(mob, (byte) 2, mob.level().getGameTime() + 50L);
    }

    public static boolean interrupt(Mob mob) {
        if (!supports(mob)) return false;
        State combat = LivingWorldState.of(mob).combat;
        // Only wind-up, strike and the husk's wait can be interrupted; an idle or recovering mob
        // returns false.
        if (combat.interruptUntil > mob.tickCount || combat.phase != 1 && combat.phase != 2 && combat.phase != 4) return false;
        combat.interruptUntil = mob.tickCount + 120;
        combat.phase = 3;
        combat.ticks = mob.level() instanceof ServerLevel level
                ? CreatureAdventureConfig.get(level.getServer()).recoveryTicks() : 40;
        combat.victim = null;
        mob.getNavigation().stop();
        // Releases anything the mob may be holding, such as a drowned's grabbed target.
        AdventureFields.release(mob);
        LivingWorldPose.begin(mob, (byte) 2, mob.level().getGameTime() + 40L);
        return true;
    }
}
