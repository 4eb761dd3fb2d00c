/*
 * Checks catapult shots carried by item entities on every tick and applies potion support effects
 * where they land. beforeTick checks each shot against its node's sequence counters, the config
 * and the commit state. It then sweeps the next motion step for blocks and, for potions, for
 * players, and passes any hit to CatapultCommit.impact. prepareSupport picks and reserves
 * recipients at impact, and applyImpact later rechecks them before healing or adding effects.
 * TRACKED holds live projectiles so count can cap the active shots per world.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.turret.TurretProjectiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CatapultProjectiles {
    /**
     * Weak keys let entities that are no longer referenced fall out; removed entities that are
     * still referenced are pruned by count.
     */
    private static final Set<Entity> TRACKED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Prunes removed entities first, so only live projectiles in this level are counted.
     */
    public static int count(ServerLevel level, boolean unused) {
        TRACKED.removeIf(Entity::isRemoved);
        return (int) TRACKED.stream().filter(entity -> entity.level() == level).count();
    }

    private static boolean visible(ServerLevel level, Vec3 start, Vec3 end, Entity entity) {
        return TurretProjectiles.visible(level, start, end, entity);
    }

    /**
     * Returns true to let the normal item tick go on, and false once the shot has been discarded,
     * frozen or resolved as an impact.
     */
    public static boolean beforeTick(ItemEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return true;
        // The cast requires every ItemEntity passed here to implement CatapultCarrier, or it
        // throws ClassCastException.
        CatapultCarrier carrier = (CatapultCarrier) entity;
        CatapultShot shot = carrier.forest$catapultShot();
        // A shot whose recorded dimension differs from the current level is discarded instead of
        // resolved.
        if (carrier.forest$catapultInvalid() || shot == null || !shot.dimension().equals(level.dimension().identifier().toString())) {
            entity.discard();
            return false;
        }
        // Added before the frozen check, so frozen shots still count toward capacity.
        TRACKED.add(entity);
        if (CatapultCommit.frozen(entity)) return false;
        ElectricNode node = CatapultCommit.node(level, shot);
        CatapultConfig config = CatapultRuntime.config(level);
        // The shot must match the node's current sequence exactly. For example, sequence 5
        // survives only if siege_ready is at least 5, siege_cancelled and siege_hit are below 5,
        // and siege_sequence equals 5.
        if (node == null || config == null || !CatapultCommit.ready(level.getServer())
                || !entity.getUUID().equals(shot.shot())
                || node.number("siege_cancelled") >= shot.sequence()
                || node.number("siege_ready") < shot.sequence()
                || node.number("siege_sequence") != shot.sequence()
                || node.number("siege_hit") >= shot.sequence()) {
            entity.discard();
            return false;
        }
        // Potion ammunition can never be picked up, while other ammunition can be collected at
        // once.
        if (CatapultAmmunition.potion(shot.ammunition())) {
            entity.setNeverPickUp();
        } else {
            entity.setNoPickUpDelay();
        }
        BlockState inside = level.getBlockState(entity.blockPosition());
        // Portal blocks, a missing operator, expiry, leaving the configured range or touching the
        // ground all end the flight as a miss at the current position.
        if (inside.is(Blocks.NETHER_PORTAL) || inside.is(Blocks.END_PORTAL) || inside.is(Blocks.END_GATEWAY)
                || CatapultAuthority.operator(level, shot) == null
                || level.getGameTime() >= shot.expires()
                || entity.position().distanceToSqr(shot.start()) >= config.range() * config.range()
                || entity.onGround()) {
            CatapultCommit.impact(level, entity, shot, BlockHitResult.miss(entity.position(), Direction.UP, entity.blockPosition()));
            return false;
        }
        Vec3 start = entity.position();
        // The sweep runs from the current position along the velocity plus a small downward
        // offset, covering where the entity is about to move.
        Vec3 end = start.add(entity.getDeltaMovement()).add(0.0D, -0.04D, 0.0D);
        if (!level.hasChunksAt(BlockPos.containing(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z)),
                BlockPos.containing(Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)))) {
            CatapultCommit.impact(level, entity, shot, BlockHitResult.miss(start, Direction.UP, entity.blockPosition()));
            return false;
        }
        BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        if (block.getType() != HitResult.Type.MISS) {
            CatapultCommit.impact(level, entity, shot, block);
            return false;
        }
        // Only potion shots farther than minimumRange from the launch point can strike players;
        // closer in, they pass through.
        if (CatapultAmmunition.potion(shot.ammunition()) && start.distanceToSqr(shot.start()) >= config.minimumRange() * config.minimumRange()) {
            EntityHitResult player = null;
            double best = Double.POSITIVE_INFINITY;
            // At most 16 living, non-spectator players near the swept segment are tested, each
            // with a box grown by 0.15; the one whose entry point is nearest the start wins.
            for (ServerPlayer candidate : level.getEntitiesOfClass(ServerPlayer.class, new AABB(start, end).inflate(0.4D),
                    found -> found.isAlive() && !found.isSpectator()).stream().limit(16).toList()) {
                var hit = candidate.getBoundingBox().inflate(0.15D).clip(start, end);
                if (hit.isPresent() && hit.get().distanceToSqr(start) < best) {
                    best = hit.get().distanceToSqr(start);
                    player = new EntityHitResult(candidate, hit.get());
                }
            }
            if (player != null) {
                CatapultCommit.impact(level, entity, shot, player);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the UUIDs of players reserved for the effect. It is empty for non-potion ammunition,
     * a missing operator or config, a landing inside minimumRange, or a point outside the
     * operator's area.
     */
    public static List<UUID> prepareSupport(ServerLevel level, CatapultShot shot, HitResult hit) {
        if (!CatapultAmmunition.potion(shot.ammunition())) return List.of();
        ServerPlayer owner = CatapultAuthority.operator(level, shot);
        CatapultConfig config = CatapultRuntime.config(level);
        if (owner == null || config == null
                || shot.start().distanceToSqr(hit.getLocation()) < config.minimumRange() * config.minimumRange()
                || !CatapultAuthority.area(owner, BlockPos.containing(hit.getLocation()))) return List.of();
        var out = new ArrayList<UUID>();
        var reservations = CatapultSupportState.get(level.getServer());
        Vec3 center = hit.getLocation().add(0.0D, 0.1D, 0.0D);
        // Takes candidates inside the splash sphere, nearest first, capped at 8. Each must be
        // supportable by the owner and visible from the impact point, and only those whose
        // reservation succeeds are returned.
        for (ServerPlayer candidate : level.getEntitiesOfClass(ServerPlayer.class, new AABB(center, center).inflate(config.splashRadius()),
                found -> found.distanceToSqr(center) <= config.splashRadius() * config.splashRadius()).stream()
                .sorted(Comparator.comparingDouble(found -> found.distanceToSqr(center))).limit(8).toList()) {
            if (CatapultAuthority.support(owner, candidate)
                    && visible(level, center, candidate.getBoundingBox().getCenter(), owner)
                    && reservations.reserve(candidate.getUUID(), level.getGameTime(), 0, config.supportCooldownTicks())) {
                out.add(candidate.getUUID());
            }
        }
        return List.copyOf(out);
    }

    /**
     * Rechecks every recipient when the effect is applied, because between selection and
     * application a player may log out, move out of radius, lose sight or lose support
     * eligibility.
     */
    public static void applyImpact(ServerLevel level, ItemEntity entity, CatapultShot shot, HitResult hit, List<UUID> recipients) {
        if (!CatapultAmmunition.potion(shot.ammunition()) || !entity.isAlive()) return;
        ServerPlayer owner = CatapultAuthority.operator(level, shot);
        CatapultConfig config = CatapultRuntime.config(level);
        if (owner == null || config == null || level.getGameTime() >= shot.expires()) return;
        var contents = shot.ammunition().get(DataComponents.POTION_CONTENTS);
        // Uses the same 0.1 lift as prepareSupport, so both sight checks start from the same
        // point.
        Vec3 center = hit.getLocation().add(0.0D, 0.1D, 0.0D);
        for (UUID id : recipients) {
            ServerPlayer target = level.getServer().getPlayerList().getPlayer(id);
            if (target == null || !CatapultAuthority.support(owner, target)
                    || !CatapultAuthority.area(owner, BlockPos.containing(center))
                    || target.distanceToSqr(center) > config.splashRadius() * config.splashRadius()
                    || !visible(level, center, target.getBoundingBox().getCenter(), entity)) continue;
            if (contents.is(Potions.HEALING)) {
                // Healing falls off linearly with distance, with a floor of one quarter. With
                // splashRadius 4, a target 2 blocks away gets factor 0.5 and heals 2.0; at 3
                // blocks or more the factor is 0.25 and heals 1.0.
                double factor = Math.max(0.25D, 1.0D - Math.sqrt(target.distanceToSqr(center)) / config.splashRadius());
                target.heal((float) (4.0D * factor));
            } else if (contents.is(Potions.REGENERATION)) {
                // Durations are in ticks: 100 for regeneration and 600 for fire resistance, both
                // at amplifier 0.
                target.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0), owner);
            } else if (contents.is(Potions.FIRE_RESISTANCE)) {
                target.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600, 0), owner);
            }
        }
        // Fired once at the landing point with the potion's colour, even when no recipient passed
        // the checks.
        level.levelEvent(2002, BlockPos.containing(hit.getLocation()), contents.getColor());
    }

    /**
     * Pickup is allowed only for valid carriers that are not frozen and not carrying potion
     * ammunition; an item with no shot passes.
     */
    public static boolean pickup(ItemEntity entity) {
        CatapultCarrier carrier = (CatapultCarrier) entity;
        return !carrier.forest$catapultInvalid()
                && (carrier.forest$catapultShot() == null || !CatapultAmmunition.potion(carrier.forest$catapultShot().ammunition()))
                && !CatapultCommit.frozen(entity);
    }

    /**
     * Forgets every tracked entity whose level belongs to the given server.
     */
    public static void clear(MinecraftServer server) {
        TRACKED.removeIf(entity -> entity.level().getServer() == server);
    }

    private CatapultProjectiles() {}
}
