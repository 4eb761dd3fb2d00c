/*
 * The everyday reactions LivingWorldMobMixin gives to ordinary mobs, in two variants. The creeper
 * variant (constructed with true) makes farm animals, villagers and illagers back away from a
 * creeper they can see close by. The plain variant reacts to noises from LivingWorldNoise: zombie
 * kinds walk to a recent explosion or bell to see what happened, farm animals bolt away from it,
 * and the hostile mobs EchoDecoy supports are drawn to a player's decoy, whose route EchoDecoy
 * plans and re-checks every tick. A noise is followed at most once and for ten seconds; a mob with
 * a target never reacts.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.industry.spell.EchoDecoy;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;

public final class LivingWorldGoal extends Goal {
    /**
     * A creeper counts as a threat within 7 blocks, and the mob keeps fleeing while it stays
     * within 10.
     */
    private static final double CREEPER_NOTICE = 7.0D;
    private static final double CREEPER_RELEASE = 10.0D;
    private static final int FOLLOW_TICKS = 200;
    private static final int SCAN_TICKS = 10;
    private final Mob mob;
    private final boolean creeperFlee;
    /**
     * Zombie kinds and farm animals hear real noises; decoy hearers otherwise only hear decoys.
     */
    private final boolean natural;
    /**
     * Farm animals run from a noise, every other user goes toward it.
     */
    private final boolean approach;
    private Creeper creeper;
    private LivingWorldNoise.Noise noise;
    /**
     * Tick of the last noise followed; only newer noises are heard again.
     */
    private long heardAfter;
    private long deadline;
    /**
     * Game time of the next scan, every ten ticks and staggered by entity id, so a crowd does
     * not search all at once.
     */
    private long nextScan;

    public LivingWorldGoal(Mob mob) {
        this(mob, false);
    }

    public LivingWorldGoal(Mob mob, boolean creeperFlee) {
        this.mob = mob;
        this.creeperFlee = creeperFlee;
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
        this.natural = LivingWorldRules.investigatesNoise(type) || LivingWorldRules.farmAnimal(type);
        this.approach = !LivingWorldRules.farmAnimal(type);
        this.nextScan = mob.level().getGameTime() + Math.floorMod(mob.getId(), SCAN_TICKS);
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level) || !free() || level.getGameTime() < nextScan) return false;
        nextScan = level.getGameTime() + SCAN_TICKS;
        if (creeperFlee) {
            creeper = level.getEntitiesOfClass(Creeper.class, mob.getBoundingBox().inflate(CREEPER_NOTICE),
                            c -> c.isAlive() && mob.getSensing().hasLineOfSight(c))
                    .stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null);
            return creeper != null;
        }
        if (mob.getTarget() != null) return false;
        noise = LivingWorldNoise.nearby(level, mob, heardAfter, natural);
        // A decoy is followed only while EchoDecoy still lets this mob investigate it.
        return noise != null && (noise.illusion() == null || EchoDecoy.investigating(mob, noise.illusion()));
    }

    @Override
    public void start() {
        deadline = mob.level().getGameTime() + FOLLOW_TICKS;
        if (creeperFlee) {
            fleeFrom(creeper.position(), 8, 1.25D);
            return;
        }
        heardAfter = noise.tick();
        if (noise.illusion() != null) {
            // EchoDecoy plans the whole route and counts this mob as a visitor when it moves.
            EchoDecoy.move(mob, noise);
        } else if (approach) {
            LoadedMobNavigation.move(mob, noise.position(), 1.0D);
        } else {
            fleeFrom(Vec3.atCenterOf(noise.position()), 10, 1.2D);
        }
    }

    @Override
    public boolean canContinueToUse() {
        if (!free() || mob.getNavigation().isDone() || mob.level().getGameTime() >= deadline) return false;
        if (creeperFlee) {
            return creeper != null && creeper.isAlive() && mob.distanceToSqr(creeper) <= CREEPER_RELEASE * CREEPER_RELEASE;
        }
        // A new target ends the walk; a decoy route must stay allowed at every step.
        return mob.getTarget() == null && noise != null
                && (noise.illusion() == null || EchoDecoy.pathAllowed(mob, noise.illusion()));
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        creeper = null;
        noise = null;
    }

    private boolean free() {
        return mob.isAlive() && !mob.isNoAi() && !mob.isPassenger() && !mob.isVehicle() && !mob.isLeashed();
    }

    /**
     * Runs straight away from the source, trying the full distance first and then shorter ones if
     * no complete path reaches that far.
     */
    private void fleeFrom(Vec3 source, int distance, double speed) {
        Vec3 away = mob.position().subtract(source).multiply(1.0D, 0.0D, 1.0D);
        // Standing right on the source gives no direction, so the mob runs along its facing.
        if (away.lengthSqr() < 1.0E-4D) away = mob.getLookAngle().multiply(1.0D, 0.0D, 1.0D);
        if (away.lengthSqr() < 1.0E-4D) return;
        away = away.normalize();
        for (int step = distance; step >= distance / 2; step -= 2) {
            BlockPos target = BlockPos.containing(mob.getX() + away.x * step, mob.getY(), mob.getZ() + away.z * step);
            if (LoadedMobNavigation.move(mob, target, speed)) return;
        }
    }
}
