/*
 * Runs a three-role Enderman variant whose role is the path of its own entity type's registry key,
 * and whose behaviour and numbers branch on that string. On the server, aiStep drives a small
 * state machine: idle until the cooldown expires and a visible target is in range, then a windup
 * that freezes the mob and shows particles at the aim point, then release of the role's attack,
 * then a recovery during which incoming() scales damage up. ArtisanGoal only moves the mob while
 * phase() is 0. Base attributes come from VoidArtisans.spec, applied once on the first server tick
 * and again after loading.
 */
package dev.braritec.rpg.industry;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Enderman-based artisan that fights with telegraphed attacks and never teleports. */
public final class VoidArtisan extends Enderman {
    /**
     * Ticks left in the windup; victim and aim are set when it starts and are read on every windup
     * tick and at release.
     */
    private int windup;
    private int recovery;
    /**
     * Starts at 40, so a new artisan waits 40 ticks before its first attack; it is also the short
     * cooldown used when a windup is cancelled.
     */
    private int cooldown = 40;
    /**
     * Lifetime and centre of the alchemist's poison pool; tickPool does nothing unless poolTicks
     * is positive and pool is set.
     */
    private int poolTicks;
    private Vec3 aim;
    private Vec3 pool;
    private UUID victim;
    /**
     * This flag is not saved, but readAdditionalSaveData calls balance() itself, so a loaded
     * artisan is not balanced twice.
     */
    private boolean balanced;

    public VoidArtisan(EntityType<? extends Enderman> type, Level level) { super(type, level); }

    /**
     * Every role check compares this string with "void_smith", "void_miner" or "void_alchemist";
     * any other path reaches the default branches, but balance() would throw first, because spec()
     * rejects it.
     */
    public String role() { return BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath(); }
    /**
     * Phase 1 is windup and phase 2 is recovery; ArtisanGoal stops moving whenever this is
     * non-zero.
     */
    public int phase() { return windup > 0 ? 1 : recovery > 0 ? 2 : 0; }
    /**
     * Only recovery makes the artisan more vulnerable, for example 10 damage becomes 13.5.
     */
    public float incoming(float amount) { return recovery > 0 ? amount * 1.35F : amount; }
    /**
     * Other living entities pass this check, so only other artisans and creative or spectator
     * players are excluded; null and dead targets fail.
     */
    public static boolean valid(LivingEntity target) {
        return target != null && target.isAlive() && !(target instanceof VoidArtisan)
                && (!(target instanceof Player player) || !player.isCreative() && !player.isSpectator());
    }

    /**
     * ArtisanGoal claims MOVE and LOOK at priority 1, so stroll and look-at-player run only when
     * there is no valid target. Retaliation takes precedence over picking the nearest player the
     * mob can see.
     */
    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new ArtisanGoal(this));
        goalSelector.addGoal(7, new RandomStrollGoal(this, .7));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Takes the health fraction before the maximum changes and restores it afterwards, capped at
     * 1. For example, 40 of 80 gives 0.5, which becomes 62.5 of a smith's 125. A non-positive
     * maximum is treated as full health.
     */
    private void balance() {
        VoidArtisans.Spec spec = VoidArtisans.spec(role());
        double max = getMaxHealth();
        float fraction = max <= 0 ? 1 : (float) (getHealth() / max);
        CombatSignals.clearLegacyProfile(this);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(spec.health());
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(spec.damage());
        getAttribute(Attributes.ARMOR).setBaseValue(spec.armor());
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(spec.speed());
        // Same knockback values as VoidArtisans.attributes, which has no field for them in Spec.
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(role().equals("void_smith") ? .7 : .15);
        setHealth(getMaxHealth() * Math.min(1, fraction));
        balanced = true;
    }

    @Override public void aiStep() {
        super.aiStep();
        // super.aiStep always runs, but every artisan-specific step is server-only and is skipped
        // when AI is off.
        if (!(level() instanceof ServerLevel sl) || isNoAi()) return;
        if (!balanced) balance();
        // Refilled whenever the carried block is empty, so the role block comes back if something
        // clears it.
        if (getCarriedBlock() == null) setCarriedBlock((role().equals("void_smith") ? Blocks.NETHERITE_BLOCK
                : role().equals("void_miner") ? Blocks.DIAMOND_BLOCK : Blocks.AMETHYST_BLOCK).defaultBlockState());
        // The cooldown keeps counting during windup and recovery. A miner released with cooldown
        // 80 and recovery 36 therefore waits only 44 more idle ticks before its next attack.
        if (cooldown > 0) cooldown--;
        // Runs before the recovery and windup early returns, so a pool keeps ticking while the mob
        // is locked in an attack.
        tickPool(sl);
        if (recovery > 0) { recovery--; getNavigation().stop(); return; }
        if (windup > 0) {
            getNavigation().stop();
            // Cancels horizontal motion but keeps vertical motion, so a winding-up artisan can
            // still fall.
            setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
            var e = sl.getEntity(victim);
            // A vanished or invalid victim aborts the attack without releasing it and sets the
            // short 40-tick cooldown.
            if (!(e instanceof LivingEntity target) || !valid(target)) { windup = 0; cooldown = 40; return; }
            // Telegraphs every fourth tick. The miner draws a line to its dash point, and the
            // others draw a ring at aim whose radius matches the hit area: 3 for the smith slam
            // and 2.2 for the pool.
            if (windup % 4 == 0) {
                if (role().equals("void_miner")) CombatSignals.line(sl, position().add(0, .2, 0), aim.add(0, .2, 0), ParticleTypes.CRIT);
                else CombatSignals.ring(sl, aim, role().equals("void_smith") ? 3 : 2.2, role().equals("void_smith") ? ParticleTypes.FLAME : ParticleTypes.WITCH);
            }
            // Pre-decrement, so release fires on the tick windup reaches 0, for example 28 ticks
            // after a smith starts.
            if (--windup == 0) {
                release(sl, target);
                recovery = role().equals("void_miner") ? 36 : role().equals("void_smith") ? 28 : 20;
                cooldown = role().equals("void_alchemist") ? 140 : 80;
            }
            return;
        }
        // Idle branch: a new attack needs a valid target in line of sight and an expired cooldown.
        LivingEntity target = getTarget();
        if (!valid(target) || !hasLineOfSight(target) || cooldown > 0) return;
        double distSq = distanceToSqr(target);
        // Range is compared squared, so the smith needs distSq of 9 or less, the miner 49 and the
        // alchemist 196.
        double range = role().equals("void_smith") ? 3 : role().equals("void_miner") ? 7 : 14;
        if (distSq <= range * range) {
            // The smith centres its slam on itself. The others fix the target's position now, so a
            // target that moves during the windup can leave the aim point.
            victim = target.getUUID(); aim = role().equals("void_smith") ? position() : target.position();
            windup = role().equals("void_smith") ? 28 : role().equals("void_miner") ? 20 : 30;
            CombatSignals.sound(this, role().equals("void_alchemist") ? SoundEvents.BREWING_STAND_BREW : SoundEvents.ANVIL_LAND,
                    role().equals("void_miner") ? 1.4F : .6F);
        }
    }

    private void release(ServerLevel sl, LivingEntity target) {
        switch (role()) {
            case "void_smith" -> {
                // The box is 6 by 6 by 3 around aim, and the filter then trims it to a horizontal
                // circle of radius 3 (squared 9). Only the victim or players are hit, each for a
                // fixed 12.
                for (LivingEntity v : sl.getEntitiesOfClass(LivingEntity.class, new AABB(aim.x - 3, aim.y - .5, aim.z - 3, aim.x + 3, aim.y + 2.5, aim.z + 3),
                        candidate -> candidate != this && valid(candidate) && (candidate == target || candidate instanceof Player)
                                && hasLineOfSight(candidate) && Math.pow(candidate.getX() - aim.x, 2) + Math.pow(candidate.getZ() - aim.z, 2) <= 9))
                    v.hurtServer(sl, damageSources().mobAttack(this), 12);
            }
            // The dash runs along the horizontal direction to aim, capped at 6 blocks, in 0.4
            // steps. It stops at the first step that would collide or lacks solid ground below,
            // and the hit set limits each entity to one 9-damage hit per dash.
            case "void_miner" -> {
                Vec3 start = position();
                Vec3 dir = aim.subtract(start).multiply(1, 0, 1).normalize();
                double distance = Math.min(6, start.distanceTo(aim));
                Set<UUID> hit = new HashSet<>();
                for (double step = .4; step <= distance; step += .4) {
                    Vec3 next = start.add(dir.scale(step));
                    if (!sl.noCollision(this, getBoundingBox().move(next.subtract(position())))
                            || !sl.getBlockState(BlockPos.containing(next).below()).isSolid()) break;
                    setPos(next.x, next.y, next.z);
                    for (LivingEntity v : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(.35), candidate ->
                            candidate != this && valid(candidate) && (candidate == target || candidate instanceof Player)
                                    && hasLineOfSight(candidate)))
                        if (hit.add(v.getUUID())) v.hurtServer(sl, damageSources().mobAttack(this), 9);
                }
            }
            // Alchemist and any other role: the pool lasts 100 ticks and is placed only when
            // CombatSignals.clear passes for a point 1 above aim.
            default -> {
                // The poison pool only forms where the artisan has a clear line to its source.
                if (CombatSignals.clear(this, aim.add(0, 1, 0))) { pool = aim; poolTicks = 100; CombatSignals.line(sl, getEyePosition(), aim.add(0, 1, 0), ParticleTypes.WITCH); }
            }
        }
    }

    /**
     * Decrements first, then rings every 5 ticks and damages every 20. From 100 this gives pulses
     * at 80, 60, 40, 20 and 0, five in all. Poison for 60 ticks is added only when the 2 damage
     * succeeds.
     */
    private void tickPool(ServerLevel sl) {
        if (poolTicks <= 0 || pool == null) return;
        poolTicks--;
        if (poolTicks % 5 == 0) CombatSignals.ring(sl, pool, 2.2, ParticleTypes.WITCH);
        if (poolTicks % 20 != 0) return;
        for (LivingEntity v : sl.getEntitiesOfClass(LivingEntity.class, new AABB(pool.x - 2.2, pool.y - .4, pool.z - 2.2, pool.x + 2.2, pool.y + 1.8, pool.z + 2.2),
                candidate -> candidate != this && valid(candidate) && (candidate instanceof Player || candidate == getTarget())
                        && hasLineOfSight(candidate) && Math.pow(candidate.getX() - pool.x, 2) + Math.pow(candidate.getZ() - pool.z, 2) <= 2.2 * 2.2
                        && CombatSignals.clear(this, pool.add(0, 1, 0))))
            if (v.hurtServer(sl, damageSources().mobAttack(this), 2)) v.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), this);
    }

    /**
     * Contact melee never deals damage; all damage comes from release and tickPool.
     */
    @Override public boolean doHurtTarget(ServerLevel sl, Entity target) { return false; }
    @Override public boolean isSensitiveToWater() { return false; }
    @Override protected boolean teleport() { return false; }
    public boolean teleport(double x, double y, double z) { return false; }
    /**
     * Empty, so the Enderman behaviour of dropping its carried block on death does not apply.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel sl, DamageSource s, boolean playerHit) {}

    /**
     * Stores one number: the larger of cooldown and the remaining windup plus recovery. For
     * example, windup 10, recovery 0 and cooldown 5 save as 10.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out); out.putInt("ForestArtisanRecovery", Math.max(cooldown, windup + recovery));
    }
    /**
     * A reload discards any attack and pool in progress, and the saved value is clamped to
     * 40..200, so 10 loads as 40. balance() runs here because the attributes may have come from
     * older data.
     */
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in); windup = 0; recovery = 0; poolTicks = 0;
        cooldown = Math.clamp(in.getIntOr("ForestArtisanRecovery", 40), 40, 200); balance();
    }

    private static final class ArtisanGoal extends Goal {
        final VoidArtisan mob; ArtisanGoal(VoidArtisan mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        /**
         * Keeps running for as long as the current target stays valid.
         */
        @Override public boolean canUse() { return valid(mob.getTarget()); }
        @Override public boolean canContinueToUse() { return canUse(); }
        @Override public void tick() {
            LivingEntity target = mob.getTarget(); if (target == null) return; mob.getLookControl().setLookAt(target, 30, 30);
            if (mob.phase() != 0) { mob.getNavigation().stop(); return; }
            double distSq = mob.distanceToSqr(target); boolean caster = mob.role().equals("void_alchemist");
            // The alchemist backs off to a point 4 blocks directly away once within 5 blocks.
            // Otherwise the mob closes in past 10, 6 or 2.5 blocks, or without line of sight;
            // these distances sit inside the attack ranges of 14, 7 and 3.
            if (caster && distSq < 25) { Vec3 away = mob.position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(4).add(mob.position()); mob.getNavigation().moveTo(away.x, away.y, away.z, 1); }
            else if (distSq > (caster ? 100 : mob.role().equals("void_miner") ? 36 : 6.25) || !mob.hasLineOfSight(target)) mob.getNavigation().moveTo(target, 1);
            else mob.getNavigation().stop();
        }
        @Override public void stop() { mob.getNavigation().stop(); }
    }
}
