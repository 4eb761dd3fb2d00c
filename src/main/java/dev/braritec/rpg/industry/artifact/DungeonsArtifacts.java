/*
 * Carries out instant artifact powers, drives placed artifact fields each tick and keeps charmed
 * mobs fighting for the player who charmed them. activate switches on ArtifactKind and returns
 * whether the power took effect. It uses enemies to find the nearest hostiles within a radius and
 * aimed to pick a target along the line of sight. Charm ownership is a mob tag made of the OWNER
 * prefix plus the player's UUID. LOVE writes it and charmer reads it back. charmTick and
 * charmTargetAllowed drop or redirect the mob's target until the CHARM effect ends, at which point
 * the tag is cleared.
 */
package dev.braritec.rpg.industry.artifact;

import dev.braritec.rpg.combat.CombatControl;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.TroopOrders;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Active artifact effects, artifact field ticking and the targeting of charmed mobs.
 */
public final class DungeonsArtifacts {
    private static final String OWNER = "forest_artifact_charm_owner:";

    private DungeonsArtifacts() {}

    /**
     * The box is inflated by radius, and the squared-distance test then trims it to a sphere.
     * Results are ordered nearest first and cut to maximum.
     */
    private static List<LivingEntity> enemies(ServerPlayer p, double radius, int maximum) {
        return p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(radius),
                e -> p.distanceToSqr(e) <= radius * radius && ArtifactRuntime.enemy(p, e)).stream()
                .sorted(Comparator.<LivingEntity>comparingDouble(p::distanceToSqr)).limit(maximum).toList();
    }

    /**
     * Returns whether CombatControl accepted the effect, which GONG uses to count real hits.
     */
    private static boolean effect(LivingEntity target, Holder<MobEffect> type, int duration, int power,
            ServerPlayer owner) {
        boolean applied = CombatControl.effect(target, new MobEffectInstance(type, duration, power), owner);
        if (!applied) return false;
        return true;
    }

    public static LivingEntity aimed(ServerPlayer p, double range, boolean healing) {
        // Blocks are clipped first, so the search segment ends at the first wall and entities
        // behind it cannot be picked.
        Vec3 start = p.getEyePosition(), end = start.add(p.getLookAngle().scale(range));
        BlockHitResult hit = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        final Vec3 finish = hit.getLocation();
        // The broad search box sweeps the player's box along the ray, plus one block. Each
        // candidate's hitbox, grown by 0.25, must then intersect the segment. The candidate hit
        // closest to the eye wins, or the result is null if none qualifies.
        return p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().expandTowards(finish.subtract(start)).inflate(1.0),
                e -> e != p && (healing ? e instanceof ServerPlayer q && ArtifactRuntime.context(q)
                        && ArtifactRuntime.allied(p, q) && q.getHealth() < q.getMaxHealth()
                        && CreatureAccess.allows(p.level(), q.blockPosition(), p.getUUID())
                        : ArtifactRuntime.enemy(p, e))).stream()
                .filter(e -> e.getBoundingBox().inflate(0.25).clip(start, finish).isPresent())
                .min(Comparator.comparingDouble(e -> e.getBoundingBox().inflate(0.25)
                        .clip(start, finish).orElseThrow().distanceToSqr(start))).orElse(null);
    }

    public static boolean activate(ServerPlayer p, ArtifactKind kind) {
        switch (kind) {
            case FEATHER -> {
                if (!p.onGround() || p.isPassenger() || p.isFallFlying() || p.getAbilities().flying)
                    return false;
                // Only the horizontal part of the look direction is used. Looking almost straight
                // up or down leaves a length under 0.1, and the dash is refused.
                Vec3 raw = p.getLookAngle().multiply(1.0, 0.0, 1.0);
                if (raw.lengthSqr() < 0.01) return false;
                Vec3 direction = raw.normalize(), origin = p.position(), dest = origin.add(direction.scale(2.0));
                // Eight 0.25-block steps cover the 2-block dash. Each sample needs permitted
                // ground, solid footing below, no fluid and no collision, and every block the
                // shifted body overlaps must pass the ground check. Nothing moves unless the whole
                // path is clear.
                for (int i = 1; i <= 8; i++) {
                    Vec3 at = origin.add(direction.scale(i * 0.25));
                    BlockPos pos = BlockPos.containing(at);
                    AABB body = p.getBoundingBox().move(at.subtract(origin));
                    if (!ArtifactRuntime.ground(p, pos) || !p.level().getBlockState(pos.below()).isSolid()
                            || !p.level().getFluidState(pos).isEmpty()
                            || !p.level().noCollision(p, body)) return false;
                    for (BlockPos touched : BlockPos.betweenClosed(
                            BlockPos.containing(body.minX, body.minY, body.minZ),
                            BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
                        if (!ArtifactRuntime.ground(p, touched)) return false;
                    }
                }
                p.teleportTo(dest.x, dest.y, dest.z);
                // If the teleport lands more than 0.1 block from the destination, the dash counts
                // as failed.
                if (p.position().distanceToSqr(dest) > 0.01) return false;
                p.level().sendParticles(ParticleTypes.CLOUD, origin.x, origin.y + 0.3, origin.z, 8, 0.3, 0.1, 0.3, 0.02);
                return true;
            }
            case IRON_HIDE -> {
                // An active resistance effect blocks reuse, so the 80-tick buff is never stacked
                // or refreshed; slowness is applied alongside it.
                if (p.hasEffect(MobEffects.RESISTANCE)) return false;
                effect(p, MobEffects.RESISTANCE, 80, 0, p);
                effect(p, MobEffects.SLOWNESS, 80, 0, p);
                return true;
            }
            case MUSHROOM -> {
                Holder<MobEffect> type = DungeonsEffect.type(DungeonsEffect.TEMPO);
                if (p.hasEffect(type)) return false;
                effect(p, type, 80, 0, p);
                return true;
            }
            case BOOTS -> {
                if (p.isPassenger() || p.isFallFlying() || p.hasEffect(MobEffects.SPEED)) return false;
                effect(p, MobEffects.SPEED, 120, 0, p);
                return true;
            }
            case GONG -> {
                // Up to three of the nearest enemies within 4 blocks that are not already exposed
                // are chosen. Weakness follows only where exposure took hold, and if none took
                // hold the gong fails.
                List<LivingEntity> targets = enemies(p, 4.0, Integer.MAX_VALUE).stream()
                        .filter(candidate -> !candidate.hasEffect(DungeonsEffect.type(DungeonsEffect.EXPOSURE)))
                        .limit(3L).toList();
                int applied = 0;
                for (LivingEntity e : targets) {
                    if (effect(e, DungeonsEffect.type(DungeonsEffect.EXPOSURE), 80, 0, p)) {
                        effect(e, MobEffects.WEAKNESS, 80, 0, p);
                        applied++;
                    }
                }
                if (applied == 0) return false;
                p.level().sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 1.0, p.getZ(), 16, 2.0, 0.5, 2.0, 0.02);
                return true;
            }
            case LOVE -> {
                // The twelve nearest enemies are scanned so that, after filtering for charmable
                // and uncharmed mobs, up to two remain.
                List<LivingEntity> targets = enemies(p, 4.0, 12).stream()
                        .filter(DungeonsArtifacts::charmable)
                        .filter(candidate -> !candidate.hasEffect(DungeonsEffect.type(DungeonsEffect.CHARM)))
                        .limit(2L).toList();
                if (targets.isEmpty()) return false;
                for (LivingEntity e : targets) {
                    // Any previous owner tag is removed first, so charmer always finds this
                    // player.
                    e.entityTags().removeIf(t -> t.startsWith(OWNER));
                    e.entityTags().add(OWNER + p.getUUID());
                    effect(e, DungeonsEffect.type(DungeonsEffect.CHARM), 80, 0, p);
                    ((Mob) e).setTarget(null);
                    p.level().sendParticles(ParticleTypes.HEART, e.getX(), e.getY() + 1.0, e.getZ(), 3, 0.3, 0.4, 0.3, 0.0);
                }
                return true;
            }
            case BEACON -> {
                LivingEntity target = aimed(p, 10.0, false);
                if (target == null) return false;
                // If the damage is rejected, the beacon fails without drawing its beam.
                if (!target.hurtServer(p.level(), ArtifactRuntime.source(p, p), 6.0f)) return false;
                Vec3 a = p.getEyePosition(), b = target.getBoundingBox().getCenter();
                // The beam uses three particles per block plus one, capped at 32. At 5 blocks, n
                // is 16 and 17 particles are drawn. n is at least 1, so the division is safe.
                int n = Math.min(32, (int) (a.distanceTo(b) * 3.0) + 1);
                for (int i = 0; i <= n; i++) {
                    Vec3 at = a.lerp(b, (double) i / n);
                    p.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, at.x, at.y, at.z, 1, 0, 0, 0, 0);
                }
                return true;
            }
            case HEALER -> {
                LivingEntity target = aimed(p, 6.0, true);
                // With no injured ally in sight, the caster heals themself, but only when hurt.
                if (target == null && p.getHealth() < p.getMaxHealth()) target = p;
                if (target == null) return false;
                target.heal(4.0f);
                p.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + 1.0, target.getZ(), 8, 0.4, 0.4, 0.4, 0.0);
                return true;
            }
            default -> { return false; }
        }
    }

    public static void tickField(ArtifactField f, ServerPlayer owner) {
        ServerLevel l = owner.level();
        if (f.kind() == ArtifactKind.LIGHTNING) {
            // The first 20 ticks arm the field, with sparks on ticks 0, 4, 8, 12 and 16.
            if (f.tickCount < 20) {
                if (f.tickCount % 4 == 0) l.sendParticles(ParticleTypes.ELECTRIC_SPARK, f.getX(), f.getY() + 0.3, f.getZ(), 8, 1.0, 0.1, 1.0, 0.0);
                return;
            }
            // f.trigger() decides whether this tick fires.
            if (!f.trigger()) return;
            // Up to three of the nearest visible enemies within 2 blocks take 6 damage. The field
            // is then discarded, so it strikes only once.
            List<LivingEntity> targets = l.getEntitiesOfClass(LivingEntity.class, f.getBoundingBox().inflate(2.0),
                    candidate -> candidate.distanceToSqr(f) <= 4.0 && ArtifactRuntime.enemy(owner, candidate) && f.hasLineOfSight(candidate)).stream()
                    .sorted(Comparator.<LivingEntity>comparingDouble(f::distanceToSqr)).limit(3).toList();
            for (LivingEntity e : targets) e.hurtServer(l, ArtifactRuntime.source(owner, f), 6.0f);
            for (int i = 0; i < 8; i++) l.sendParticles(ParticleTypes.ELECTRIC_SPARK, f.getX(), f.getY() + i * 0.35, f.getZ(), 4, 0.1, 0.15, 0.1, 0);
            f.discard();
            return;
        } else if (f.kind() == ArtifactKind.SEEDS && f.tickCount % 10 == 0) {
            for (LivingEntity e : l.getEntitiesOfClass(LivingEntity.class, f.getBoundingBox().inflate(2.0),
                    candidate -> candidate.distanceToSqr(f) <= 4.0 && ArtifactRuntime.enemy(owner, candidate) && f.hasLineOfSight(candidate)).stream()
                    .sorted(Comparator.<LivingEntity>comparingDouble(f::distanceToSqr)).limit(3).toList()) {
                effect(e, MobEffects.SLOWNESS, 30, 1, owner);
                if (!e.hasEffect(MobEffects.POISON)) effect(e, MobEffects.POISON, 40, 0, owner);
            }
        }
    }

    /**
     * Excludes tamable pets, pathfinder mobs under troop orders and anything over 40 max health.
     * Only zombies, skeletons, spiders and their subclasses qualify, which also guarantees that
     * LOVE's cast to Mob holds.
     */
    private static boolean charmable(LivingEntity e) {
        return !(e instanceof OwnableEntity) && (!(e instanceof PathfinderMob m) || TroopOrders.active(m) == null)
                && e.getMaxHealth() <= 40.0f && (e instanceof Zombie || e instanceof Skeleton || e instanceof Spider);
    }

    /** Finds the online player named by the charm owner tag on the mob. */
    private static ServerPlayer charmer(Mob mob) {
        if (!(mob.level() instanceof ServerLevel l)) return null;
        // The first owner tag decides. A malformed UUID gives null rather than an exception, and
        // an offline player also gives null.
        for (String tag : mob.entityTags()) {
            if (tag.startsWith(OWNER)) {
                try {
                    return l.getServer().getPlayerList().getPlayer(UUID.fromString(
                            tag.substring(OWNER.length())));
                } catch (IllegalArgumentException ignored) {
                    return null;
                }
            }
        }
        return null;
    }

    /** Whether a charmed mob may target the given entity; mobs without the charm effect are unrestricted. */
    public static boolean charmTargetAllowed(Mob mob, LivingEntity target) {
        if (!mob.hasEffect(DungeonsEffect.type(DungeonsEffect.CHARM))) return true;
        ServerPlayer p = charmer(mob);
        // A charmed mob may target something only while its charmer is online in the same level,
        // in context and allowed at the mob's position. Even then, the target must be a
        // non-player, unowned, uncharmed enemy of that player.
        return target != null && p != null && p.level() == mob.level() && ArtifactRuntime.context(p)
                && CreatureAccess.allows(p.level(), mob.blockPosition(), p.getUUID())
                && !(target instanceof OwnableEntity)
                && !(target instanceof Player) && !target.hasEffect(DungeonsEffect.type(DungeonsEffect.CHARM))
                && ArtifactRuntime.enemy(p, target);
    }

    public static void charmTick(Mob mob) {
        boolean active = mob.hasEffect(DungeonsEffect.type(DungeonsEffect.CHARM));
        boolean marked = mob.entityTags().stream().anyMatch(t -> t.startsWith(OWNER));
        // Once the charm has worn off, a leftover tag is cleared and the target dropped, so the
        // mob does not keep a fight that the charm chose.
        if (!active) {
            if (marked) {
                mob.entityTags().removeIf(t -> t.startsWith(OWNER));
                mob.setTarget(null);
            }
            return;
        }
        ServerPlayer p = charmer(mob);
        if (p == null || p.level() != mob.level() || !ArtifactRuntime.context(p)
                || !CreatureAccess.allows(p.level(), mob.blockPosition(), p.getUUID())) {
            // Owner missing, offline, in another level or without access: the charm ends.
            mob.removeEffect(DungeonsEffect.type(DungeonsEffect.CHARM));
            mob.entityTags().removeIf(t -> t.startsWith(OWNER));
            mob.setTarget(null);
            return;
        }
        // The current target is rechecked every tick, while a fresh search runs only every tenth
        // tick.
        if (mob.getTarget() != null && !charmTargetAllowed(mob, mob.getTarget())) mob.setTarget(null);
        if (mob.tickCount % 10 != 0) return;
        // Within 6 blocks, the nearest visible allowed entity becomes the target; if there is
        // none, the target is cleared.
        List<LivingEntity> targets = p.level().getEntitiesOfClass(LivingEntity.class,
                mob.getBoundingBox().inflate(6.0), e -> e != mob && mob.hasLineOfSight(e) && charmTargetAllowed(mob, e));
        mob.setTarget(targets.stream().min(Comparator.comparingDouble(mob::distanceToSqr)).orElse(null));
    }
}
