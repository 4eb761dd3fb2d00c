/*
 * Goal that sends an idle creature to a random loaded spot within four blocks horizontally,
 * retrying at most once every 100 ticks. canUse picks and stores the destination, start hands it
 * to LoadedMobNavigation, and the walk ends when navigation finishes or the creature becomes
 * petrified, transforming or targeted.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Wanders to a random loaded position nearby; parrotfish only pick positions in water.
 */
final class CreatureWanderGoal extends Goal {
    private final ForestCreature mob;
    private BlockPos destination;
    private int nextSearchTick;

    CreatureWanderGoal(ForestCreature mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Mimics never wander, and weavers stay put while they have a feeder.
        if (mob.kind == CreatureKind.MIMIC || mob.kind == CreatureKind.WEAVER && mob.feeder != null) {
            return false;
        }
        if (mob.petrified || mob.transformationTicks > 0 || mob.getTarget() != null
            || mob.tickCount < nextSearchTick || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        // Set before searching, so a search that finds nothing also waits the full 100 ticks
        // before the next try.
        nextSearchTick = mob.tickCount + 100;
        for (int i = 0; i < 6; i++) {
            // Offsets range from -4 to 4 on x and z; only parrotfish also move vertically, by -1
            // to 1.
            BlockPos candidate = mob.blockPosition().offset(mob.getRandom().nextInt(9) - 4,
                mob.kind == CreatureKind.PARROTFISH ? mob.getRandom().nextInt(3) - 1 : 0,
                mob.getRandom().nextInt(9) - 4);
            // Rejects positions LoadedMobNavigation.loaded refuses, and for parrotfish any
            // position without water; after six failed candidates the goal gives up until the next
            // search tick.
            if (!LoadedMobNavigation.loaded(mob, candidate)
                || mob.kind == CreatureKind.PARROTFISH && !level.getFluidState(candidate).is(FluidTags.WATER)) {
                continue;
            }
            destination = candidate;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Mirrors the state checks of canUse but not the throttle, so a walk in progress is not
        // cut short by the search timer.
        return !mob.petrified && mob.transformationTicks == 0 && mob.getTarget() == null
            && !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        // Walks at 0.7 times the base speed to the destination chosen in canUse.
        LoadedMobNavigation.move(mob, destination, 0.7D);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
