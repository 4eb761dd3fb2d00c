/*
 * Keeps ballista arrows alive only while the launching device still agrees with their shot record,
 * turns their hits into damage and optional shulker-bullet anchors, and runs those anchors each
 * tick. beforeTick runs before every arrow tick and discards any arrow whose carrier data, device
 * counters, time limit, range or operator no longer match. applyImpact damages a valid target and,
 * when the caller says the anchor was paid for and the per-world cap still has room, spawns an
 * anchor. anchorTick then holds the anchor still and slows the victim or its vehicle until a limit
 * fails, and breakAnchor lets permitted actors remove it early. A shared weak set of arrows and
 * anchors supplies the per-level counts, and clear empties it for one server.
 */
package dev.braritec.rpg.industry.siege;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.mobai.life.AdventureFields;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.projectile.ShulkerBullet;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * <p><strong>Projectile Orchestrator</strong></p>
 *
 * <p>Projectile handling for the mooring ballista.</p>
 * <p>Validates ballista arrows in flight, applies impacts, and manages</p>
 * <p>the shulker bullet anchors. Also keeps count of the</p>
 * <p>active projectiles per world.</p>
 */
public final class BallistaProjectiles {
    /**
     * Weak keys let entities that are no longer referenced elsewhere drop out, and count prunes
     * removed ones. beforeTick, applyImpact and anchorTick add an entity again on each tick it
     * survives, so a live projectile always shows up.
     */
    private static final Set<Entity> TRACKED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * True when the damage came directly from an arrow that carries ballista data, either a shot
     * or the invalid flag. Arrows without that data return false.
     */
    public static boolean fixed(DamageSource source) {
        return source.getDirectEntity() instanceof AbstractArrow arrow
                && arrow instanceof BallistaCarrier carrier
                && (carrier.forest$ballistaShot() != null
                || carrier.forest$ballistaInvalid());
    }

    /**
     * Removed entities are pruned first so stale entries can't inflate the cap checks. anchor set
     * to true counts shulker-bullet anchors and false counts everything else, which here means
     * arrows. Example: two arrows and one anchor in a level give count(level, false) = 2 and
     * count(level, true) = 1.
     */
    public static int count(ServerLevel level, boolean anchor) {
        TRACKED.removeIf(Entity::isRemoved);
        return (int) TRACKED.stream()
                .filter(entity -> entity.level() == level
                        && entity instanceof ShulkerBullet == anchor)
                .count();
    }

    /**
     * Delegates to the turret line-of-sight check, so ballista clearance and anchor sight use the
     * same rule as turrets.
     */
    public static boolean visible(ServerLevel level, Vec3 from, Vec3 to, Entity context) {
        return TurretProjectiles.visible(level, from, to, context);
    }

    /**
     * Returns false when the arrow was discarded or is frozen, and true to let normal arrow flight
     * run. Off the server it always returns true. The cast assumes every arrow reaching here is a
     * BallistaCarrier.
     */
    public static boolean beforeTick(AbstractArrow arrow) {
        if (arrow.level() instanceof ServerLevel level) {
            BallistaCarrier carrier = (BallistaCarrier) arrow;
            BallistaShot shot = carrier.forest$ballistaShot();
            // Arrows with no shot or with the invalid flag are discarded before tracking, so they
            // never count toward the active-shot cap.
            if (carrier.forest$ballistaInvalid() || shot == null) {
                arrow.discard();
                return false;
            }
            // Tracking comes before the frozen check, so a frozen arrow still counts toward
            // capacity.
            TRACKED.add(arrow);
            // A frozen arrow keeps its shot and stays tracked but gets no further checks this
            // tick.
            if (BallistaCommit.frozen(arrow)) { //Frozen arrows skip this tick
                return false;
            }
            BallistaConfig cfg = BallistaRuntime.config(level);
            ElectricNode node = BallistaCommit.node(level, shot);
            // Any single failure discards the arrow: settings are off, the node is missing,
            // commits aren't ready, the arrow's UUID isn't the shot's, the node cancelled or
            // hasn't readied this sequence, it moved to another sequence, the shot already hit or
            // expired, the arrow passed range, or the operator is gone. Example: with sequence 5,
            // siege_ready 5, siege_cancelled 4, siege_sequence 5 and siege_hit 4 the arrow flies
            // on; once siege_hit reaches 5 it is discarded. Range is compared squared, so a range
            // of 40 allows 1600.
            if (cfg == null || node == null || !BallistaCommit.ready(level.getServer())
                    || !arrow.getUUID().equals(shot.shot())
                    || (node.number("siege_cancelled") >= shot.sequence()
                        || node.number("siege_ready") < shot.sequence())
                    || node.number("siege_sequence") != shot.sequence()
                    || (node.number("siege_hit") >= shot.sequence()
                        || level.getGameTime() >= shot.expires())
                    || arrow.position().distanceToSqr(shot.start()) > cfg.range() * cfg.range()
                    || BallistaAuthority.operator(level, shot) == null) {
                arrow.discard();
                return false;
            }
            // These are reapplied every tick, so the bolt can never be picked up and always falls
            // under gravity.
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            arrow.setNoGravity(false);
            // The tag marks the first valid tick, so the release sound plays once per arrow rather
            // than on every tick.
            if (!arrow.entityTags().contains("forest.ballista.released")) {
                arrow.addTag("forest.ballista.released");
                level.playSound(null, shot.origin(), SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS,
                        1.0F, 0.6F);
            }
            // The position one tick of motion ahead is tested. An arrow about to enter an unloaded
            // chunk is discarded instead of moving into it.
            Vec3 next = arrow.position().add(arrow.getDeltaMovement());
            if (!level.hasChunkAt(BlockPos.containing(next))) {
                arrow.discard();
                return false;
            }
            return true; //Let vanilla arrow flight continue
        }
        return true;
    }

    /**
     * A target blocks only while raising a shield and facing the shot's start point, meaning a
     * positive dot product, within 90 degrees. Example: a target at the origin looking along +x
     * blocks a shot started at (10, 0, 0) with a dot of 1, but not one started at (-10, 0, 0) with
     * a dot of -1.
     */
    public static boolean shield(LivingEntity target, BallistaShot shot) {
        return target.isBlocking()
                && target.getLookAngle().dot(shot.start()
                .subtract(target.position()).normalize()) > 0.0;
    }

    /**
     * Decides whether a hit may become an anchor and, if so, reserves control of the target.
     * Bosses, targets with knockback resistance of 0.8 or more, slowed targets, shielded targets,
     * disallowed targets and a full per-world anchor cap all refuse. Otherwise the result is
     * whatever the reservation returns.
     */
    public static boolean prepareAnchor(ServerLevel level, BallistaShot shot, HitResult hit) {
        BallistaConfig cfg = BallistaRuntime.config(level);
        if (!(cfg != null && hit instanceof EntityHitResult entityHit
                && entityHit.getEntity() instanceof LivingEntity target
                && BallistaAuthority.target(level, shot, target)
                && !shield(target, shot)
                && !(target instanceof WitherBoss)
                && !(target instanceof EnderDragon)
                && !(target.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) >= 0.8)
                && !target.hasEffect(MobEffects.SLOWNESS)
                && count(level, true) < cfg.anchorsPerWorld())) {
            return false;
        }
        // Adventure immunity is checked only after the cheaper filters have passed.
        if (AdventureFields.immune(target, level.getGameTime())) {
            return false;
        }
        // The reservation is stamped with overworld time, so its timing is the same whichever
        // dimension the hit happened in.
        return BallistaControlState.get(level.getServer()).reserve(target.getUUID(),
                level.getServer().overworld().getGameTime(),
                cfg.anchorTicks(),
                cfg.controlImmunityTicks());
    }

    /**
     * Damage applies whenever the target is valid, but an anchor spawns only when anchorPaid is
     * true.
     */
    public static void applyImpact(ServerLevel level, AbstractArrow arrow, BallistaShot shot,
            HitResult hit, boolean anchorPaid) {
        BallistaConfig cfg = BallistaRuntime.config(level);
        ServerPlayer operator = BallistaAuthority.operator(level, shot);
        // Requires the arrow to still be the live entity registered under its UUID, so a stale or
        // discarded arrow does nothing, not even the hit sound.
        if (cfg == null || operator == null || !arrow.isAlive()
                || level.getEntity(arrow.getUUID()) != arrow) {
            return;
        }
        level.playSound(null, BlockPos.containing(hit.getLocation()),
                SoundEvents.CROSSBOW_HIT, SoundSource.BLOCKS, 0.7F, 0.75F);
        if (!(hit instanceof EntityHitResult direct)
                || !(direct.getEntity() instanceof LivingEntity target)
                || !BallistaAuthority.target(level, shot, target)) {
            return;
        }
        if (shield(target, shot)) {
            level.playSound(null, target.blockPosition(),
                    SoundEvents.SHIELD_BLOCK.value(), SoundSource.PLAYERS, 0.8F, 0.8F);
            return; //The bolt is blocked: no damage and no anchor
        }
        // Damage is ceil(base damage × launch speed), clamped to the range 1 to 6. Example: a base
        // of 2.0 at speed 2.5 gives 5, a base of 3.0 at speed 2.6 gives ceil(7.8) = 8 and is
        // capped to 6, and a very slow shot still deals 1.
        float damage = (float) Math.min(6.0, Math.max(1.0,
                Math.ceil(cfg.projectileBaseDamage() * shot.velocity().length()))
        );

        // No anchor is spawned if the hit was rejected or killed the target, if anchorPaid is
        // false, or if the cap filled up after the reservation was made.
        if (!target.hurtServer(level, arrow.damageSources().arrow(arrow, operator), damage)
                || !target.isAlive() || !anchorPaid
                || count(level, true) >= cfg.anchorsPerWorld()) {
            return;
        }
        Vec3 at = hit.getLocation();
        // The anchor sits 0.8 blocks back along the flight direction from the impact point, so it
        // is outside the target. That spot must be loaded and able to see the target's center.
        Vec3 point = at.add(shot.velocity().normalize().scale(-0.8));
        if (!level.hasChunkAt(BlockPos.containing(point))
                || !visible(level, point, target.getBoundingBox().getCenter(), arrow)) {
            return;
        }
        // The bullet is owned by the operator and aims at the target, but starts still. Its
        // carrier data records the shot and the target's UUID with an expiry of level time +
        // anchorTicks, which anchorTick enforces.
        ShulkerBullet anchor = new ShulkerBullet(level, operator, target, Direction.Axis.Y);
        anchor.setPos(point);
        anchor.setDeltaMovement(Vec3.ZERO);
        ((BallistaCarrier) anchor).forest$ballistaShot(shot);
        ((BallistaCarrier) anchor).forest$ballistaTarget(target.getUUID(),
                level.getGameTime() + cfg.anchorTicks());
        // The anchor is tracked and the chain sound plays only if the level actually accepted the
        // spawn.
        if (level.addFreshEntity(anchor)) {
            TRACKED.add(anchor);
            level.playSound(null, anchor.blockPosition(),
                    SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.7F, 0.8F);
        }
    }

    /**
     * Advances the bullet with baseTick only, then applies the anchor rules. Motion is zeroed
     * every tick, so the bullet never travels.
     */
    public static void anchorTick(ShulkerBullet anchor) {
        if (anchor.level() instanceof ServerLevel level) {
            anchor.baseTick();
            BallistaCarrier carrier = (BallistaCarrier) anchor;
            BallistaShot shot = carrier.forest$ballistaShot();
            BallistaConfig cfg = BallistaRuntime.config(level);
            Entity target = carrier.forest$ballistaTarget() == null
                    ? null : level.getEntity(carrier.forest$ballistaTarget());
            // The anchor is discarded when its data or settings are gone, it is flagged invalid,
            // the victim is missing or dead, time has run out, the victim is more than 6 blocks
            // away (36 squared), the victim is no longer a valid target, or sight between them is
            // blocked.
            if (shot == null || cfg == null || carrier.forest$ballistaInvalid()
                    || !(target instanceof LivingEntity victim)
                    || !victim.isAlive()
                    || level.getGameTime() >= carrier.forest$ballistaAnchorUntil()
                    || anchor.distanceToSqr(victim) > 36.0
                    || !BallistaAuthority.target(level, shot, victim)
                    || !visible(level, anchor.position(), victim.getBoundingBox().getCenter(), anchor)) {
                anchor.discard();
                return;
            }
            TRACKED.add(anchor);
            anchor.setDeltaMovement(Vec3.ZERO);
            // A mounted victim is restrained through its root vehicle, but only if every player
            // riding anywhere on that vehicle is a valid target. Otherwise nothing is slowed this
            // tick, although the anchor stays.
            if (victim.isPassenger()) {
                Entity vehicle = victim.getRootVehicle();
                boolean safe = true;
                for (Entity rider : vehicle.getIndirectPassengers()) {
                    if (rider instanceof ServerPlayer player
                            && !BallistaAuthority.target(level, shot, player)) {
                        safe = false;
                    }
                }
                if (safe) {
                    restrain(vehicle);
                }
            } else {
                restrain(victim);
            }
            // Every fourth tick, five crit particles are placed at fractions 0, 0.25, 0.5, 0.75
            // and 1 of the way from the anchor to the victim's center.
            if (anchor.tickCount % 4 == 0) { //Show the chain
                Vec3 from = anchor.position();
                Vec3 to = victim.getBoundingBox().getCenter();
                for (int i = 0; i < 5; i++) {
                    Vec3 particle = from.lerp(to, i / 4.0);
                    level.sendParticles(ParticleTypes.CRIT,
                            particle.x, particle.y, particle.z, 1, 0.0, 0.0, 0.0, 0.0);
                }
            }
        }
    }

    /**
     * Horizontal speed is cut to 55% on each call, and upward speed is capped at 0.08 while
     * falling speed is kept. Example: motion (1.0, 0.5, -0.4) becomes (0.55, 0.08, -0.22).
     * syncVelocity pushes the changed motion to clients.
     */
    private static void restrain(Entity target) {
        Vec3 motion = target.getDeltaMovement();
        target.setDeltaMovement(
                motion.x * 0.55,
                Math.min(0.08, motion.y),
                motion.z * 0.55
        );
        target.syncVelocity = true;
    }

    /**
     * Returns true only when the anchor was removed. Damage with no causing entity can't break it.
     * Allowed breakers are the anchored entity, the shot's operator, anyone riding the victim, or
     * a player whom CreatureAccess allows at the anchor's position.
     */
    public static boolean breakAnchor(ShulkerBullet anchor, DamageSource damage) {
        if (!(anchor.level() instanceof ServerLevel level) || damage.getEntity() == null) {
            return false;
        }
        BallistaCarrier carrier = (BallistaCarrier) anchor;
        Entity actor = damage.getEntity();
        BallistaShot shot = carrier.forest$ballistaShot();
        if (shot == null) {
            return false;
        }
        Entity victim = carrier.forest$ballistaTarget() == null
                ? null : level.getEntity(carrier.forest$ballistaTarget());
        boolean allowed = actor.getUUID().equals(carrier.forest$ballistaTarget())
                || actor.getUUID().equals(shot.operator())
                || (victim != null && victim.hasIndirectPassenger(actor))
                || (actor instanceof ServerPlayer player
                    && CreatureAccess.allows(level, anchor.blockPosition(), player.getUUID()));
        if (!allowed) {
            return false;
        }
        anchor.discard();
        level.playSound(null, anchor.blockPosition(),
                SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.8F, 1.2F);
        return true;
    }

    /**
     * Drops every tracked entity whose level belongs to the given server.
     */
    public static void clear(MinecraftServer server) {
        TRACKED.removeIf(entity -> entity.level().getServer() == server);
    }

    private BallistaProjectiles() {
    }
}
