/*
 * Steers a creature's movement and look according to its kind. The beetle flees silverfish or
 * carries cargo to a visible composter it is allowed to use. The crab flees foxes that trust no
 * one. The parrotfish follows a guiding player, hides beside coral after being hurt, or schools
 * toward a neighbour. canUse picks a destination and a danger or guide at most once every 20
 * ticks. start sends the navigation there, tick sets look and pose, and stop clears everything.
 * Composter searches are cached per creature in a shared static map so that repeated calls stay
 * cheap.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;
import dev.braritec.rpg.mobai.life.mixin.FoxTrustAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CreatureRelationsGoal extends Goal {
    /**
     * Records one composter search: where the creature stood, for whom it searched, the game time
     * when the entry expires, and the composter found, which is null when none was found.
     */
    private record CompostSearch(BlockPos origin, UUID actor, long until, BlockPos result) {
    }

    /**
     * Weak keys let an entry go away once its creature is no longer referenced elsewhere.
     */
    private static final Map<ForestCreature, CompostSearch> COMPOSTERS = new WeakHashMap<>();

    /**
     * Casts a collider-only ray from the creature's eyes to just below the top centre of the
     * block, ignoring fluids. The composter counts as visible when nothing blocks the ray or the
     * first block hit is the composter itself.
     */
    private static boolean visibleComposter(ForestCreature mob, ServerLevel level, BlockPos point) {
        BlockHitResult hit = level.clip(new ClipContext(mob.getEyePosition(),
                new Vec3(point.getX() + 0.5, point.getY() + 0.9, point.getZ() + 0.5),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(point);
    }

    /**
     * Returns the nearest composter below level 7 that actor may use and the creature can see, or
     * null.
     */
    public static BlockPos deliveryComposter(ForestCreature mob, ServerLevel level, UUID actor) {
        if (actor == null)
            return null;
        long now = level.getGameTime();
        CompostSearch old = COMPOSTERS.get(mob);
        // A cache entry is reused only from the same block, for the same actor, and before it
        // expires. A cached null is returned at once. A cached composter is checked again for
        // level and permission but not for line of sight. If it fails that check, a new scan runs.
        if (old != null && old.origin().equals(mob.blockPosition()) && old.actor().equals(actor) && old.until() > now) {
            BlockPos point = old.result();
            if (point == null)
                return null;
            if (level.hasChunkAt(point) && level.getBlockState(point).is(Blocks.COMPOSTER)
                    && level.getBlockState(point).getValue(ComposterBlock.LEVEL) < 7
                    && CreatureAccess.allows(level, point, actor))
                return point;
        }

        BlockPos result = null;
        double nearest = Double.MAX_VALUE;
        int scanned = 0;
        for (BlockPos point : BlockPos.betweenClosed(mob.blockPosition().offset(-6, -1, -6),
                mob.blockPosition().offset(6, 1, 6))) {
            // The cap equals the box volume, 13×3×13 = 507, so every position is still visited.
            if (scanned++ >= 507)
                break;
            if (!level.hasChunkAt(point))
                continue;
            BlockState state = level.getBlockState(point);
            if (state.is(Blocks.COMPOSTER)
                    && state.getValue(ComposterBlock.LEVEL) < 7
                    && CreatureAccess.allows(level, point, actor)
                    && visibleComposter(mob, level, point)) {
                // The distance is squared, so a composter 3 blocks east and 1 up scores 10. The
                // strict comparison keeps the first of several equally near composters.
                double distance = point.distSqr(mob.blockPosition());
                if (distance < nearest) {
                    nearest = distance;
                    result = point.immutable();
                }
            }
        }
        // Cache the search briefly so repeated calls from the same spot reuse it.
        COMPOSTERS.put(mob, new CompostSearch(mob.blockPosition().immutable(), actor, now + 40L, result));
        return result;
    }

    private final ForestCreature mob;
    private BlockPos destination;
    private LivingEntity danger;
    private Player guide;
    private int ticks;

    public CreatureRelationsGoal(ForestCreature creature) {
        mob = creature;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Because of this check, every other branch runs only on every 20th tick, and a petrified
        // creature never starts the goal.
        if (mob.tickCount % 20 != 0 || mob.petrified)
            return false;
        ServerLevel level = (ServerLevel) mob.level();
        danger = null;
        guide = null;
        destination = null;
        if (mob.kind == CreatureKind.COMPOST_BEETLE) {
            // Only the first visible live silverfish within 6 blocks is taken. limit(3) does not
            // change which one that is.
            danger = level.getEntitiesOfClass(Silverfish.class, mob.getBoundingBox().inflate(6),
                            monster -> monster.isAlive() && mob.hasLineOfSight(monster))
                    .stream().limit(3).findFirst().orElse(null);
            if (danger != null) {
                destination = refuge(level, danger);
                return destination != null;
            }
            if (!mob.cargo.isEmpty() && mob.feeder != null) {
                destination = deliveryComposter(mob, level, mob.feeder);
                // The goal starts only when the beetle is farther than squared distance 2 from the
                // composter. A beetle diagonally next to it scores exactly 2 and does not move.
                return destination != null && mob.blockPosition().distSqr(destination) > 2;
            }
        } else if (mob.kind == CreatureKind.CRAB) {
            // Foxes that are named, leashed or trust any UUID are ignored. A fox counts as a
            // danger only when it has no trusted entries at all.
            danger = level.getEntitiesOfClass(Fox.class, mob.getBoundingBox().inflate(8),
                    fox -> fox.isAlive() && !fox.hasCustomName() && !fox.isLeashed()
                            && ((FoxTrustAccess) fox).forest$trusted().findAny().isEmpty()
                            && mob.hasLineOfSight(fox)).stream().limit(3).findFirst().orElse(null);
            if (danger != null) {
                destination = refuge(level, danger);
                return destination != null;
            }
        } else if (mob.kind == CreatureKind.PARROTFISH && mob.isInWater()) {
            // The guide is followed only while the guidance window is open and the player is
            // online, in the same level, in water, visible and within 10 blocks, since 100 is the
            // squared distance.
            if (mob.guidedUntil > level.getGameTime() && mob.guide != null) {
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(mob.guide);
                if (p != null && p.level() == level && p.isInWater() && mob.hasLineOfSight(p)
                        && mob.distanceToSqr(p) < 100) {
                    guide = p;
                    destination = p.blockPosition();
                    return true;
                }
            }
            danger = mob.getLastHurtByMob();
            if (danger != null && danger.isAlive() && mob.hasLineOfSight(danger)) {
                destination = coral(level);
                return destination != null;
            }
            // Each fish looks only at visible neighbours with a smaller UUID and the same feeder.
            // Two null feeders count as the same. It picks the smallest such UUID, so no two fish
            // follow each other, and a school drifts toward its lowest-UUID member. It moves only
            // when it is more than 2 blocks away.
            ForestCreature leader = level.getEntitiesOfClass(ForestCreature.class, mob.getBoundingBox().inflate(5),
                            n -> n.kind == CreatureKind.PARROTFISH && n != mob && n.isAlive()
                                    && Objects.equals(n.feeder, mob.feeder) && mob.hasLineOfSight(n)
                                    && n.getUUID().compareTo(mob.getUUID()) < 0)
                    .stream().min(Comparator.comparing(Entity::getUUID)).orElse(null);
            if (leader != null && mob.distanceToSqr(leader) > 4) {
                destination = leader.blockPosition();
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the creature's home when the feeder may use it and it is sheltered. Otherwise it
     * probes 4, then 3, then 2 blocks straight away from the threat on the horizontal plane. It
     * takes the first loaded, permitted cell that has no collision shape and stands on a block
     * that has one. It returns null when every probe fails.
     */
    private BlockPos refuge(ServerLevel level, LivingEntity threat) {
        if (mob.home != null && CreatureAccess.allows(level, mob.home, mob.feeder)
                && CreatureHabitat.sheltered(level, mob.home))
            return mob.home;
        Vec3 away = mob.position().subtract(threat.position()).multiply(1, 0, 1).normalize();
        for (int distance = 4; distance >= 2; distance--) {
            BlockPos p = BlockPos.containing(mob.position().add(away.scale(distance)));
            if (level.hasChunkAt(p) && CreatureAccess.allows(level, p, mob.feeder)
                    && level.getBlockState(p).getCollisionShape(level, p).isEmpty()
                    && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty())
                return p;
        }
        return null;
    }

    private BlockPos coral(ServerLevel level) {
        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        int count = 0;
        for (BlockPos p : BlockPos.betweenClosed(mob.blockPosition().offset(-3, -2, -3),
                mob.blockPosition().offset(3, 2, 3))) {
            // As with the composter scan, the cap equals the 7×5×7 = 245 volume, so the whole box
            // is checked.
            if (count++ >= 245)
                break;
            if (!level.hasChunkAt(p) || !level.getBlockState(p).is(BlockTags.CORAL_BLOCKS))
                continue;
            // The target is a water cell beside the coral, not the coral block. Each horizontal
            // neighbour is scored by squared distance to the creature, and the nearest permitted
            // water cell wins.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos q = p.relative(d);
                double candidate = q.distSqr(mob.blockPosition());
                if (candidate < distance && level.hasChunkAt(q)
                        && level.getFluidState(q).is(FluidTags.WATER)
                        && CreatureAccess.allows(level, q, mob.feeder)) {
                    nearest = q.immutable();
                    distance = candidate;
                }
            }
        }
        return nearest;
    }

    @Override
    public void start() {
        // Setting the budget here allows about 60 ticks of movement before canContinueToUse gives
        // up.
        ticks = 60;
        if (destination == null)
            return;
        if (mob.kind == CreatureKind.COMPOST_BEETLE && mob.level() instanceof ServerLevel level
                && level.getBlockState(destination).is(Blocks.COMPOSTER)) {
            // A composter cannot be walked into, so the beetle tries the four side cells, nearest
            // first. It takes the first one that is loaded, permitted, passable, has a floor and
            // accepts a path. If none qualifies, it falls through and paths at the composter
            // itself.
            ArrayList<BlockPos> approaches = new ArrayList<>();
            for (Direction direction : Direction.Plane.HORIZONTAL)
                approaches.add(destination.relative(direction));
            approaches.sort(Comparator.comparingDouble(point -> point.distToCenterSqr(mob.position())));
            for (BlockPos point : approaches) {
                if (!level.hasChunkAt(point) || !CreatureAccess.allows(level, point, mob.feeder)
                        || !level.getBlockState(point).getCollisionShape(level, point).isEmpty()
                        || level.getBlockState(point.below()).getCollisionShape(level, point.below()).isEmpty()
                        || !LoadedMobNavigation.moveExact(mob, point, 0.8))
                    continue;
                return;
            }
        }
        LoadedMobNavigation.moveExact(mob, destination, mob.kind == CreatureKind.PARROTFISH ? 0.7 : 0.8);
    }

    @Override
    public boolean canContinueToUse() {
        // The pre-decrement means that ticks runs out after 59 checks. The goal also ends as soon
        // as navigation reports it is no longer in progress.
        return --ticks > 0 && destination != null && mob.isAlive() && mob.getNavigation().isInProgress();
    }

    @Override
    public void tick() {
        // Danger takes priority over the guide, and the danger pose is set only while the threat
        // stays in sight. Otherwise a beetle takes its own pose.
        if (danger != null && mob.hasLineOfSight(danger)) {
            mob.getLookControl().setLookAt(danger);
            mob.pose((byte) 1);
        } else if (guide != null)
            mob.getLookControl().setLookAt(guide);
        else if (mob.kind == CreatureKind.COMPOST_BEETLE)
            mob.pose((byte) 5);
    }

    @Override
    public void stop() {
        // The pose is left alone while the creature has a target, so that another behaviour's pose
        // is not overwritten.
        mob.getNavigation().stop();
        if (mob.getTarget() == null)
            mob.pose((byte) 0);
        destination = null;
        danger = null;
        guide = null;
    }
}
