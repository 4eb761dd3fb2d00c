/*
 * Tracks turret-fired runic potion projectiles on the server, decides each tick whether they may
 * keep flying, and applies their splash damage. beforeTick re-checks a projectile's TurretShot
 * against the turret's electric node, the config, the owner's connection and the node's shot
 * counters, and discards the entity on any mismatch. impact hands a valid splash hit to
 * TurretCommit, and applyImpact later damages at most 16 nearby players. The weak-keyed TRACKED
 * set is shared by track, count and clear.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class TurretProjectiles {
    /**
     * Weak keys let entities that are garbage-collected leave the set on their own; entities that
     * are removed but still referenced stay until count prunes them.
     */
    private static final Set<Entity> TRACKED = Collections.newSetFromMap(new WeakHashMap<>());

    public static void track(Entity entity) {
        TRACKED.add(entity);
    }

    public static int count(ServerLevel level) {
        // Pruning removed entities first keeps discarded projectiles from counting against the
        // level.
        TRACKED.removeIf(Entity::isRemoved);
        return (int) TRACKED.stream().filter(entity -> entity.level() == level).count();
    }

    public static boolean automatic(DamageSource source) {
        // Because && binds tighter than ||, this is true for any RunicDamageSource, or for a
        // direct entity that carries either a shot or the invalid flag.
        return source instanceof RunicDamageSource
                || source.getDirectEntity() instanceof RunicProjectileCarrier carrier
                && (carrier.forest$runicShot() != null || carrier.forest$runicInvalid());
    }

    public static boolean visible(ServerLevel level, Vec3 start, Vec3 end, Entity context) {
        // Returns false when a chunk between the endpoints is not loaded, so a line of sight never
        // counts across unloaded terrain; the corners go lowest first, whichever way the line runs.
        if (!level.hasChunksAt(BlockPos.containing(Math.min(start.x, end.x), Math.min(start.y, end.y), Math.min(start.z, end.z)),
                BlockPos.containing(Math.max(start.x, end.x), Math.max(start.y, end.y), Math.max(start.z, end.z)))) return false;
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                context
        ));
        // The 0.0001 tolerance counts a collision at the end point itself as visible. For example,
        // with the end 4 blocks away (16 squared) and a hit at 15.99995 squared, 15.99995 + 0.0001
        // >= 16 holds.
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(start) + 0.0001
                >= end.distanceToSqr(start);
    }

    /**
     * Returns the ledger node only while it still matches the shot's turret: same owner, position,
     * dimension and kind, not retired, and still valid in the level. Callers treat null as the
     * signal to stop.
     */
    private static ElectricNode node(ServerLevel level, TurretShot shot) {
        ElectricState state = ElectricService.ledger();
        ElectricNode node = state == null ? null : state.node(shot.turret());
        return node == null
                || node.retired
                || !node.owner.equals(shot.owner())
                || !node.pos.equals(shot.origin())
                || !node.dimension.equals(shot.dimension())
                || !node.kind.equals("braritec_rpg:electric_rune_turret")
                || !TurretCommit.own(level, shot, () -> ElectricService.valid(level, node))
                ? null : node;
    }

    /**
     * Returns whether an automatic Turret projectile may still execute.
     */
    public static boolean beforeTick(ThrowableProjectile entity) {
        // Client-side copies are always allowed to tick, and only the server copy is validated.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        RunicProjectileCarrier carrier = (RunicProjectileCarrier) entity;
        TurretShot shot = carrier.forest$runicShot();
        // A projectile with no shot, or one marked invalid, is removed at once.
        if (carrier.forest$runicInvalid() || shot == null) {
            entity.discard();
            return false;
        }
        // Tracking happens before the frozen check, so frozen projectiles still count toward
        // count().
        track(entity);
        // A frozen projectile skips its tick but is not discarded.
        if (TurretCommit.frozen(entity)) return false;
        ElectricNode node = node(level, shot);
        MinecraftServer server = level.getServer();
        ServerPlayer owner = server.getPlayerList().getPlayer(shot.owner());
        // The node counters must bracket this shot. For sequence 5, shot_sequence must be exactly
        // 5, shot_ready at least 5, and shot_cancelled and hit_sequence at most 4. Once
        // hit_sequence reaches 5, the next tick discards the projectile.
        if (node == null
                || !shot.shot().equals(entity.getUUID())
                || !level.dimension().identifier().toString().equals(shot.dimension())
                || !ElectricService.operational()
                || !TurretCommit.ready(server)
                || TurretConfig.get(server).filter(TurretConfig::enabled).isEmpty()
                || node.number("shot_cancelled") >= shot.sequence()
                || node.number("shot_sequence") != shot.sequence()
                || node.number("shot_ready") < shot.sequence()
                || node.number("hit_sequence") >= shot.sequence()
                || level.getGameTime() >= shot.expires()
                || owner == null
                || owner.connection == null
                || !owner.connection.isAcceptingMessages()
                || owner.hasDisconnected()
                || owner.level() != level
                || !level.hasChunkAt(shot.origin())) {
            entity.discard();
            return false;
        }
        return true;
    }

    public static void impact(
            AbstractThrownPotion potion,
            HitResult hit) {
        if (!(potion.level() instanceof ServerLevel level)) return;
        RunicProjectileCarrier carrier = (RunicProjectileCarrier) potion;
        TurretShot shot = carrier.forest$runicShot();
        // Only splash potions can deliver a turret impact, and any other thrown potion is
        // discarded.
        if (!(potion instanceof ThrownSplashPotion splash)
                || carrier.forest$runicInvalid() || shot == null) {
            potion.discard();
            return;
        }
        // A frozen projectile ignores the hit without being discarded.
        if (TurretCommit.frozen(potion)) return;
        TurretCommit.impact(level, splash, shot, hit);
    }

    public static void applyImpact(
            ServerLevel level,
            ThrownSplashPotion potion,
            TurretShot shot,
            HitResult hit) {
        // The entity registered under the shot's UUID must be this very potion, so a different
        // entity carrying a copied shot does nothing.
        if (!potion.isAlive()
                || level.getEntity(shot.shot()) != potion
                || !TurretAmmunition.accepts(shot.ammunition())) return;
        ElectricNode node = node(level, shot);
        TurretConfig config = TurretConfig.get(level.getServer()).orElse(null);
        MinecraftServer server = level.getServer();
        ServerPlayer owner = server.getPlayerList().getPlayer(shot.owner());
        // Unlike beforeTick, hit_sequence must equal the shot's sequence here. Damage therefore
        // applies only once the node's hit counter has reached this shot.
        if (node == null
                || config == null
                || !config.enabled()
                || owner == null
                || owner.level() != level
                || node.number("hit_sequence") != shot.sequence()
                || level.getGameTime() >= shot.expires()
                || TurretRuntime.mode(node) == null) {
            return;
        }

        Vec3 at = hit.getLocation();
        // Nudging the point 0.03 off the struck face starts the visibility rays just outside the
        // block rather than inside it.
        if (hit instanceof BlockHitResult block) {
            Direction side = block.getDirection();
            at = at.add(
                    side.getStepX() * 0.03,
                    side.getStepY() * 0.03,
                    side.getStepZ() * 0.03
            );
        }
        Vec3 center = at;
        int radius = config.splashRadius();
        // The box query is narrowed to a true sphere of the configured radius. The players are
        // then sorted nearest first and capped at 16.
        List<ServerPlayer> players = level.getEntitiesOfClass(
                        ServerPlayer.class,
                        new AABB(center, center).inflate(radius),
                        player -> player.distanceToSqr(center) <= radius * radius
                ).stream()
                .sorted(Comparator.comparingDouble(player -> player.distanceToSqr(center)))
                .limit(16)
                .toList();
        for (ServerPlayer target : players) {
            // Both the defence mode recorded when the shot was made and the node's current mode
            // must allow the target. Liveness is re-checked per target because a hurt call could
            // end the potion.
            if (!potion.isAlive()
                    || !TurretAuthority.allows(
                    level,
                    shot.owner(),
                    shot.origin(),
                    target,
                    shot.defenceMode()
            )
                    || !TurretAuthority.allows(
                    level,
                    shot.owner(),
                    shot.origin(),
                    target,
                    TurretRuntime.mode(node)
            )
                    || !visible(level, center, target.getBoundingBox().getCenter(), potion)) {
                continue;
            }
            boolean centerHit = hit instanceof EntityHitResult entityHit
                    && entityHit.getEntity() == target;
            // A direct entity hit deals the full 6. Otherwise damage falls off linearly: with
            // radius 4, a player 2 blocks away gets ratio 0.5 and takes 3.
            double ratio = centerHit
                    ? 1.0
                    : Math.max(0.0, 1.0 - Math.sqrt(target.distanceToSqr(center)) / radius);
            float amount = (float) Math.min(6.0, 6.0 * ratio);
            // A player at exactly the radius gets ratio 0 and is skipped.
            if (amount <= 0.0F) continue;
            target.hurtServer(
                    level,
                    RunicDamageSource.impact(
                            potion.damageSources().indirectMagic(potion, owner)
                    ),
                    amount
            );
        }
        // The event colour comes from the ammunition's potion contents, or a fixed colour when it
        // has none.
        PotionContents contents = shot.ammunition().get(DataComponents.POTION_CONTENTS);
        level.levelEvent(
                2002,
                BlockPos.containing(hit.getLocation()),
                contents == null ? 0xa32852 : contents.getColor()
        );
    }

    public static void clear(MinecraftServer server) {
        // Drops every tracked entity whose level belongs to the given server.
        TRACKED.removeIf(entity -> entity.level().getServer() == server);
    }

    private TurretProjectiles() {
    }
}
