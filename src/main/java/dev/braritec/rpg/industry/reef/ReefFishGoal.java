/*
 * Drives a bucket-released fish that has a keeper and a prismarine home: at night it swims to its
 * saved shelter, and otherwise it schools with same-type fish that share its keeper and home,
 * while the school's leader patrols above the home. canUse picks a target, start checks that every
 * node of the path passes ReefEnvironment.permits, and arrive swaps the travel deadline for a hold
 * time. The activity string in ReefFishData records "shelter", "school" or "free" across these
 * calls.
 */
package dev.braritec.rpg.industry.reef;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class ReefFishGoal extends Goal {
    private final AbstractFish fish;
    /**
     * next is the earliest game time at which canUse may work again; until is the deadline for
     * travel or holding, and a value of zero ends the goal at once.
     */
    private long next, until;
    private BlockPos target;
    private boolean shelter;
    private boolean arrived;

    public ReefFishGoal(AbstractFish fish) {
        this.fish = fish;
        // Claiming MOVE and LOOK keeps other goals that use those controls from running alongside
        // this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static boolean free(AbstractFish other) {
        // A fish hurt by a mob counts as busy for 100 ticks after that hit.
        return other.isAlive() && other.fromBucket() && !other.isNoAi() && other.isInWater()
                && !other.isPassenger() && !other.isLeashed() && !other.isOnFire()
                && other.hurtTime == 0 && other.getTarget() == null
                && (other.getLastHurtByMob() == null || other.tickCount - other.getLastHurtByMobTimestamp() > 100);
    }

    private boolean home() {
        ReefFishData data = ReefFishData.of(fish);
        // The home must be in the same dimension, be loaded, still be prismarine and lie within 16
        // blocks, which is compared squared as 256.
        return data.home != null && data.keeper != null && data.home.dimension().equals(fish.level().dimension())
                && fish.level().hasChunkAt(data.home.pos())
                && fish.level().getBlockState(data.home.pos()).is(Blocks.PRISMARINE)
                && fish.blockPosition().distSqr(data.home.pos()) <= 16 * 16;
    }

    @Override
    public boolean canUse() {
        long now = fish.level().getGameTime();
        if (now < next || !free(fish) || !home()) return false;
        // The 100-tick cooldown only starts once the fish is free and at home, so an unsuitable
        // fish is checked again on every call.
        next = now + 100L;
        ServerLevel level = (ServerLevel) fish.level();
        ReefFishData data = ReefFishData.of(fish);
        // The saved shelter is checked again each time, so a shelter that has been filled in or
        // opened up makes the fish school instead.
        shelter = level.isDarkOutside() && data.shelter != null && ReefEnvironment.shelter(level, data.shelter);
        target = null;
        if (shelter) target = data.shelter;
        else {
            List<AbstractFish> peers = level.getEntitiesOfClass(AbstractFish.class,
                    fish.getBoundingBox().inflate(10.0), other -> other.getType() == fish.getType()
                            && free(other) && Objects.equals(ReefFishData.of(other).keeper, data.keeper)
                            && Objects.equals(ReefFishData.of(other).home, data.home));
            // Sorting by UUID string gives every member of the school the same leader; the fish
            // itself passes the filter, so the list always includes it.
            peers.sort(Comparator.comparing(other -> other.getUUID().toString()));
            AbstractFish leader = peers.isEmpty() ? fish : peers.getFirst();
            // A follower more than 2 blocks from the leader swims to the leader's block, while a
            // closer follower has nothing to do.
            if (leader != fish && fish.distanceToSqr(leader) > 4.0) target = leader.blockPosition();
            else if (leader != fish) return false;
            else {
                // The leader patrols a 3x3 grid of points above the home block, switching every 100 ticks.
                int phase = Math.floorMod((int) (now / 100L) + data.home.pos().hashCode(), 9);
                // Example: phase 0 gives an offset of (-2, 2, -2), and phase 4 gives (0, 2, 0),
                // straight above the home.
                target = data.home.pos().offset((phase % 3 - 1) * 2, 2, (phase / 3 - 1) * 2);
            }
        }
        return target != null && ReefEnvironment.permits(fish, target)
                && LoadedMobNavigation.loaded(fish, target);
    }

    private boolean reached() {
        // The fish must be within about 0.95 blocks of the target's center; for a shelter, its
        // current block must also be a valid shelter.
        return target != null && fish.position().distanceToSqr(Vec3.atCenterOf(target)) < 0.9
                && (!shelter || ReefEnvironment.shelter((ServerLevel) fish.level(), fish.blockPosition()));
    }

    @Override
    public void start() {
        arrived = false;
        // The fish has 120 ticks to reach the target before the goal gives up.
        until = fish.level().getGameTime() + 120L;
        ReefFishData.of(fish).activity = shelter ? "shelter" : "school";
        if (reached()) { arrive(); return; }
        Path path = fish.getNavigation().createPath(target, 0);
        if (path == null || !path.canReach()) { until = 0; return; }
        // Any path node that permits() refuses cancels the trip by zeroing the deadline.
        for (int i = 0; i < path.getNodeCount(); i++)
            if (!ReefEnvironment.permits(fish, path.getNodePos(i))) { until = 0; return; }
        if (!fish.getNavigation().moveTo(path, 1.0)) until = 0;
    }

    private void arrive() {
        arrived = true;
        fish.getNavigation().stop();
        // The fish holds for 200 ticks in the shelter or 30 ticks in the school.
        until = fish.level().getGameTime() + (shelter ? 200L : 30L);
    }

    @Override
    public void tick() { if (!arrived && reached()) arrive(); }

    @Override
    public boolean canContinueToUse() {
        if (!arrived && until > fish.level().getGameTime() && reached()) arrive();
        // Arrival is also checked here, but only before the travel deadline passes, so a fish that
        // reaches the target is held instead of timing out; before arrival, a navigation that
        // finishes without reaching the target ends the goal.
        return free(fish) && home() && fish.level().getGameTime() < until
                && target != null && ReefEnvironment.permits(fish, target)
                && (!shelter || ((ServerLevel) fish.level()).isDarkOutside()
                && ReefEnvironment.shelter((ServerLevel) fish.level(), target))
                && (arrived || !fish.getNavigation().isDone());
    }

    @Override
    public void stop() {
        fish.getNavigation().stop();
        ReefFishData.of(fish).activity = "free";
        target = null;
        // Adds a 40-tick pause before canUse may try again.
        next = fish.level().getGameTime() + 40L;
    }
}
