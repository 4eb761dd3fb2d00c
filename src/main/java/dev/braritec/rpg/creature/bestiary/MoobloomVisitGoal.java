/*
 * A bee AI goal that picks a pollinatable moobloom within eight blocks and flies the bee to it.
 * The nectar itself is given in Moobloom's own tick once the bee stays close enough.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.bee.Bee;

/**
 * Leads a bee without nectar to the nearest visible moobloom that can currently be pollinated.
 */
public final class MoobloomVisitGoal extends Goal {
    private final Bee bee;
    private Moobloom bloom;
    private int pathCooldown;

    public MoobloomVisitGoal(Bee bee) {
        this.bee = bee;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(bee.level() instanceof ServerLevel level) || bee.hasNectar() || bee.isAngry()) return false;
        bloom = level.getEntitiesOfClass(
                        Moobloom.class,
                        bee.getBoundingBox().inflate(8.0),
                        candidate -> candidate.pollinationAvailable(level) && bee.hasLineOfSight(candidate)
                ).stream()
                .min(Comparator.comparingDouble(bee::distanceToSqr))
                .orElse(null);
        return bloom != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Keeps going while the bee is within 10 blocks (squared 100), slightly beyond the 8-block
        // search, so a small drift does not end the goal.
        return bloom != null
                && bloom.isAlive()
                && !bee.hasNectar()
                && !bee.isAngry()
                && bee.distanceToSqr(bloom) < 100.0
                && bee.level() instanceof ServerLevel level
                && bloom.pollinationAvailable(level);
    }

    @Override
    public void tick() {
        bee.getLookControl().setLookAt(bloom, 20.0F, 20.0F);
        // Farther than about 1.41 blocks (squared 2.0), the bee re-paths to the block above the
        // moobloom at most once every 20 ticks. Within that distance, navigation stops and the bee
        // stays put.
        if (bee.distanceToSqr(bloom) > 2.0) {
            if (--pathCooldown <= 0) {
                pathCooldown = 20;
                LoadedMobNavigation.moveExact(bee, bloom.blockPosition().above(), 1.0);
            }
        } else {
            bee.getNavigation().stop();
        }
    }

    @Override
    public void stop() {
        bloom = null;
        bee.getNavigation().stop();
        // Resetting to 0 makes the first tick of the next run path at once, because the
        // pre-decrement gives -1.
        pathCooldown = 0;
    }
}
