/*
 * Runs a hostile mob in three variants, chosen by the kind string, from one server-side tick loop
 * in customServerAiStep. Each tick counts down shared timers, then takes one branch: a
 * signal_devourer feeds, the mob recovers, it winds up an attack through preparation, or it chases
 * and commits to a target. strike resolves a finished wind-up, and hurtServer can cut one short
 * through interrupt. The synced ACTION and PROGRESS values send the phase and a 0–100 charge to
 * clients. Feeding on nearby machine blocks is published as a FeedingLink lease, so outside code
 * holding the matching id can disrupt it.
 */
package dev.braritec.rpg.industry.linked;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.Variants;
import dev.braritec.rpg.industry.ailment.Ailments;
import dev.braritec.rpg.mobai.life.CreatureAdventureConfig;
import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LinkedEnemy extends Monster {
    public final String kind;
    /**
     * Tick counters. preparation is shared by the attack wind-up and devourer feeding, so
     * cancelling one cancels the other. cooldown starts at 40, so a fresh mob waits two seconds
     * before its first wind-up. heat is capped at 40.
     */
    private int preparation, recovery, cooldown = 40, heat, attackFrames, sated, controlImmunity;
    private UUID committed;
    private UUID feedingLease;
    private Vec3 direction = Vec3.ZERO;
    private BlockPos feedingNode;

    public record FeedingLink(UUID id, BlockPos node) {}

    /**
     * Returns the lease only while the devourer is actively channeling (action 1, within 4 blocks,
     * no control immunity) and the node still passes every check feed uses to pick it. Otherwise
     * it returns null.
     */
    public FeedingLink feedingLink() {
        return kind.equals("signal_devourer") && feedingLease != null && feedingNode != null && preparation > 0
                && controlImmunity == 0 && action() == 1 && blockPosition().distSqr(feedingNode) <= 16
                && level() instanceof ServerLevel level && level.hasChunkAt(feedingNode)
                && level.getBlockEntity(feedingNode) instanceof LinkedMachineEntity be
                && be.natural && be.owner == null && !reused(level, feedingNode)
                && CreatureAccess.allows(level, feedingNode, null) && visibleNode(level, feedingNode)
                ? new FeedingLink(feedingLease, feedingNode) : null;
    }

    /**
     * A stale or foreign lease id returns false and changes nothing. interrupt itself does nothing
     * while control immunity is running, but this still returns true.
     */
    public boolean disruptFeeding(UUID expected) {
        FeedingLink link = feedingLink();
        if (link == null || !link.id().equals(expected)) return false;
        interrupt();
        return true;
    }

    /**
     * ACTION values: 0 is idle or chasing, 1 is winding up or channeling, 2 covers the strike
     * frames at the start of recovery, and 3 covers the rest of recovery.
     */
    private static final EntityDataAccessor<Integer> ACTION =
            SynchedEntityData.defineId(LinkedEnemy.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PROGRESS =
            SynchedEntityData.defineId(LinkedEnemy.class, EntityDataSerializers.INT);

    public LinkedEnemy(EntityType<? extends LinkedEnemy> type, Level level, String kind) {
        super(type, level);
        this.kind = kind;
        this.xpReward = 5;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ACTION, 0);
        builder.define(PROGRESS, 0);
    }

    public int action() { return entityData.get(ACTION); }
    public int progress() { return entityData.get(PROGRESS); }
    /**
     * Exposes the synced-data slot index of ACTION. PROGRESS is defined right after it, so it
     * takes the next index.
     */
    public static int bridgeMetadataBoundary() { return ACTION.id(); }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 12.0F));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /**
     * Timers tick first so every branch below sees this tick's values. Each branch returns, so at
     * most one phase runs per tick.
     */
    @Override protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (cooldown > 0) cooldown--;
        if (sated > 0) sated--;
        if (controlImmunity > 0) controlImmunity--;
        if (kind.equals("wandering_smelter") && isInWater()) cool();
        // When feed returns true it owns this tick, and combat logic is skipped.
        if (kind.equals("signal_devourer") && sated == 0 && feed(level)) return;
        if (recovery > 0) {
            // attackFrames is post-decremented, so a landed strike shows action 2 for 10 ticks and
            // then action 3 until recovery ends.
            recovery--; heat = Math.max(0, heat - 2); entityData.set(ACTION, attackFrames-- > 0 ? 2 : 3); getNavigation().stop(); return;
        }
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) { entityData.set(ACTION, 0); preparation = 0; return; }
        if (preparation > 0) {
            heat = Math.min(40, heat + 1); entityData.set(ACTION, 1);
            // Charge is heat over wind-up length. For a 30-tick wind-up, heat 15 gives 15*100/30 =
            // 50; a smelter at heat 20 gives 20*100/40 = 50.
            entityData.set(PROGRESS, Math.min(100, heat * 100 / (kind.equals("wandering_smelter") ? 40 : 30)));
            getNavigation().stop(); getLookControl().setLookAt(getX() + direction.x * 6, getEyeY(), getZ() + direction.z * 6);
            if (preparation % 5 == 0) {
                Vec3 p = weakSegment(); level.sendParticles(kind.equals("sulfur_centipede") ? ParticleTypes.SMOKE : kind.equals("wandering_smelter") ? ParticleTypes.FLAME : ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 3, 0.12, 0.12, 0.12, 0.01);
            }
            // The pre-decrement fires strike on the tick preparation reaches 0. Recovery (60 or
            // 40) then keeps the mob still, and cooldown 100 delays the next wind-up.
            if (--preparation == 0) {
                strike(level); recovery = kind.equals("wandering_smelter") ? 60 : 40; cooldown = 100; entityData.set(ACTION, 2);
            }
            return;
        }
        entityData.set(ACTION, 0); entityData.set(PROGRESS, 0);
        // 36 is 6 blocks squared. Farther targets are chased with a repath every 10 ticks, at 0.65
        // speed while sated. Closer ones start a wind-up once cooldown is 0 and the target is in
        // sight.
        if (distanceToSqr(target) > 36) { if (tickCount % 10 == 0) LoadedMobNavigation.moveExact(this, target.blockPosition(), sated > 0 ? 0.65 : 1.0); }
        else if (cooldown == 0 && hasLineOfSight(target)) {
            preparation = kind.equals("wandering_smelter") ? 40 : 30; heat = 0; committed = target.getUUID();
            // Aim is fixed here as a horizontal unit vector. The strike later hits only along this
            // heading, so sidestepping during the wind-up dodges it.
            direction = target.position().subtract(position()).multiply(1, 0, 1).normalize(); getNavigation().stop();
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.65F, kind.equals("sulfur_centipede") ? 0.65F : 1.0F);
        }
    }

    private void strike(ServerLevel level) {
        // Draws 13 smoke points every half block, from 0 to 6 blocks along the heading, whether or
        // not the strike connects.
        if (kind.equals("sulfur_centipede")) for (int n = 0; n <= 12; n++) {
            Vec3 point = position().add(direction.scale(n * .5)).add(0, .35, 0); level.sendParticles(ParticleTypes.SMOKE, point.x, point.y, point.z, 2, .08, .08, .08, .015);
        }
        // Only the target committed at wind-up can be hit. A retargeted or lost target makes the
        // strike a whiff, though recovery still follows.
        LivingEntity target = getTarget(); if (target == null || !target.getUUID().equals(committed) || !hasLineOfSight(target)) return;
        double range = kind.equals("sulfur_centipede") ? 6 : kind.equals("wandering_smelter") ? 4 : 5;
        // Range is 6, 4 or 5 blocks by kind. A dot product of at least .87 keeps the target within
        // about 30 degrees of the fixed heading. The block ray from eye to eye must pass
        // unobstructed.
        if (distanceToSqr(target) > range * range || target.position().subtract(position()).multiply(1, 0, 1).normalize().dot(direction) < .87
                || level.clip(new ClipContext(getEyePosition(), target.getEyePosition(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) return;
        attackFrames = 10;
        boolean landed = target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        if (landed
                && (kind.equals("sulfur_centipede") || kind.equals("signal_devourer"))) {
            Ailments.expose(target, kind.equals("sulfur_centipede") ? "sulfur_irritation" : "resonance_fatigue");
        }
        // After its strike the centipede is pushed 0.2 away from the target.
        if (kind.equals("sulfur_centipede")) { Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize(); setDeltaMovement(away.scale(.2)); }
    }

    private Vec3 weakSegment() {
        // The weak point slides forward as heat builds. At heat 0 the index is 6, giving an offset
        // of .625 - 1.5 = -0.875, behind the body. At heat 30 the index is 0, giving +0.625, ahead
        // of it.
        int index = 6 - Math.clamp(heat / 5, 0, 6);
        return position().add(direction.scale(1.25 * .5 - index * .25)).add(0, .35, 0);
    }

    private boolean visibleNode(ServerLevel level, BlockPos node) {
        // Only loaded chunks with a clear line of sight to the node count.
        if (!level.hasChunksAt(blockPosition(), node)) return false;
        BlockHitResult hit = level.clip(new ClipContext(getEyePosition(), Vec3.atCenterOf(node), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // A ray that stops on the node block itself still counts as a clear view.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(node);
    }

    private boolean feed(ServerLevel level) {
        if (recovery > 0) return false;
        // Every 20 ticks it looks for plain redstone drops within 6 blocks. Once bait is found,
        // the devourer keeps walking to or eating it instead of using a machine node.
        if (tickCount % 20 == 0) {
            ItemEntity bait = level.getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(6),
                    entity -> entity.isAlive() && entity.getItem().is(Items.REDSTONE) && entity.getItem().getComponentsPatch().isEmpty() && Variants.visible(level, this, entity))
                    .stream().limit(4).findFirst().orElse(null);
            if (bait != null) {
                // Within 2 blocks it eats one item and drops any node it was feeding on. sated =
                // 200 then blocks feeding for ten seconds.
                if (distanceToSqr(bait) < 4) {
                    bait.getItem().shrink(1); if (bait.getItem().isEmpty()) bait.discard(); sated = 200; preparation = 0; feedingNode = null;
                    recovery = 50; entityData.set(ACTION, 3); playSound(SoundEvents.GENERIC_EAT.value(), .7F, .7F);
                } else LoadedMobNavigation.moveExact(this, bait.blockPosition(), .85);
                return true;
            }
        }
        // Every 40 ticks without a node, it scans a 9x5x9 box around the mob and locks the first
        // valid machine. The lock gets a fresh lease id and a 40-tick channel in preparation.
        if (feedingNode == null && tickCount % 40 == 0) search:
            for (BlockPos offset : BlockPos.betweenClosed(blockPosition().offset(-4, -2, -4), blockPosition().offset(4, 2, 4))) {
                BlockPos q = offset;
                if (level.hasChunkAt(q) && level.getBlockEntity(q) instanceof LinkedMachineEntity be && be.natural
                        && be.owner == null && !reused(level, q) && be.disruptedUntil < level.getGameTime() && CreatureAccess.allows(level, q, null) && visibleNode(level, q)) {
                    feedingNode = q.immutable(); feedingLease = UUID.randomUUID(); preparation = 40; break search;
                }
            }
        if (feedingNode == null) return false;
        // Revalidates the node each tick and drops it on any failure. Because this branch returns,
        // the pattern variable be stays bound for the completion step below.
        if (!level.hasChunkAt(feedingNode) || !(level.getBlockEntity(feedingNode) instanceof LinkedMachineEntity be) || !be.natural || be.owner != null || reused(level, feedingNode) || !CreatureAccess.allows(level, feedingNode, null) || !visibleNode(level, feedingNode)) {
            feedingNode = null; preparation = 0; return false;
        }
        // Beyond 4 blocks (distSqr 16) it walks toward the node, repathing every 10 ticks, and
        // holds the channel timer.
        if (blockPosition().distSqr(feedingNode) > 16) {
            if (tickCount % 10 == 0) LoadedMobNavigation.moveExact(this, feedingNode, .8); return true;
        }
        // Progress rises as the channel counts down. With preparation at 30: 100 - 30*100/40 = 25.
        getNavigation().stop(); entityData.set(ACTION, 1); entityData.set(PROGRESS, 100 - Math.clamp(preparation * 100 / 40, 0, 100));
        if (preparation % 5 == 0) {
            Vec3 toward = Vec3.atCenterOf(feedingNode).subtract(getEyePosition());
            for (int i = 0; i < 5; i++) {
                Vec3 p = getEyePosition().add(toward.scale(i / 4.0));
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
        }
        if (--preparation > 0) return true;
        // Completion marks the machine disrupted for 100 game ticks, which the scan above checks
        // before picking it again. It then sates the mob and rests it for 50 ticks.
        be.disruptedUntil = level.getGameTime() + 100; be.setChanged(); feedingNode = null; sated = 200;
        recovery = 50; entityData.set(ACTION, 3); return true;
    }

    private boolean weakHit(Entity attacker) {
        if (attacker == null) return false;
        Vec3 point = weakSegment();
        if (attacker instanceof LivingEntity living) {
            Vec3 start = living.getEyePosition(), look = living.getLookAngle();
            // The weak point is projected onto the attacker's look ray, clamped to 0–4.5 blocks.
            // It counts as hit if it lies within 0.6 blocks of that ray.
            double along = Math.clamp(point.subtract(start).dot(look), 0, 4.5);
            return start.add(look.scale(along)).distanceToSqr(point) <= .36;
        }
        // A non-living direct source, such as a projectile, must be within 0.8 blocks of the weak
        // point.
        return attacker.position().distanceToSqr(point) <= .64;
    }

    private static boolean reused(ServerLevel level, BlockPos point) {
        ColonyTown town = ColonyRuntime.town(level, point);
        // A machine counts as taken when the colony covering that spot has a string stored under
        // "station/" plus the packed block position.
        return town != null && town.strings.containsKey("station/" + point.asLong());
    }

    public void interrupt() {
        // Control immunity from the config blocks repeated interrupts and cools. The call forces
        // at least 40 ticks of recovery and a 100-tick cooldown.
        if (controlImmunity > 0) return;
        preparation = 0; feedingNode = null; recovery = Math.max(recovery, 40); cooldown = 100; controlImmunity = CreatureAdventureConfig.get(level().getServer()).controlImmunityTicks(); entityData.set(ACTION, 3);
    }
    public void cool() {
        if (kind.equals("wandering_smelter") && controlImmunity == 0) {
            heat = 0; preparation = 0; recovery = Math.max(recovery, 60);
            controlImmunity = CreatureAdventureConfig.get(level().getServer()).controlImmunityTicks(); entityData.set(ACTION, 3);
        }
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A wandering_smelter takes 25% more damage while recovering: 8 becomes 10.
        boolean hit = super.hurtServer(level, source, amount * (kind.equals("wandering_smelter") && recovery > 0 ? 1.25F : 1));
        // Only a landed hit of at least 3 raw damage during preparation interrupts. The centipede
        // also needs the hit to land on its weak point.
        if (!hit || preparation <= 0 || amount < 3) return hit;
        Entity attacker = source.getDirectEntity(); if (!kind.equals("sulfur_centipede") || weakHit(attacker)) interrupt(); return hit;
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out); out.putInt("linked_cooldown", cooldown); out.putInt("linked_sated", sated); out.putInt("linked_control_immunity", controlImmunity);
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        // Only timers are saved, and they are clamped on load. Wind-up and feeding are cleared,
        // and recovery 20 makes a reloaded mob idle for a second.
        super.readAdditionalSaveData(in); cooldown = Math.clamp(in.getIntOr("linked_cooldown", 40), 0, 200); sated = Math.clamp(in.getIntOr("linked_sated", 0), 0, 200); controlImmunity = Math.clamp(in.getIntOr("linked_control_immunity", 0), 0, 240); preparation = 0; recovery = 20; feedingNode = null;
    }
}
