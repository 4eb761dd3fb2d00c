/*
 * Drives a golem that has a bell home. While the home is active, the golem drops targets outside
 * the radius and, every 40 ticks, rechecks its path and wanders to random reachable spots within 4
 * blocks of the bell. While the home is inactive, the golem stands still and loses the home once
 * the loaded bell block is gone. All placement rules come from BellGuardHome, and the home and
 * controller are read from the golem's LivingWorldState.
 */
package dev.braritec.rpg.mobai.life;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;

/** Keeps one iron golem patrolling inside its validated Bell perimeter. */
public final class BellGuardGoal extends Goal {
    private final IronGolem golem;
    /**
     * Game time of the next path check. start resets it to 0 so the first tick repaths at once.
     */
    private long nextPath;

    public BellGuardGoal(IronGolem golem) {
        this.golem = golem;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override public boolean canUse() {
        // Runs for any assigned golem that is not leashed, riding or carrying a passenger. It
        // yields only when the home is active and the current target stands inside the radius,
        // which lets combat goals chase that target.
        return !golem.isNoAi() && !golem.isPassenger() && !golem.isVehicle() && !golem.isLeashed()
                && BellGuardHome.assigned(golem) && (!BellGuardHome.active(golem)
                || golem.getTarget() == null || !BellGuardHome.inside(golem, golem.getTarget().blockPosition()));
    }

    @Override public boolean canContinueToUse() { return canUse(); }
    /**
     * tick runs every game tick, while the repath rate is governed by nextPath.
     */
    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void start() {
        nextPath = 0L;
        golem.getNavigation().stop();
    }

    @Override public void stop() { golem.getNavigation().stop(); }

    @Override public void tick() {
        LivingWorldState state = LivingWorldState.of(golem);
        if (state.bellHome == null) {
            golem.getNavigation().stop();
        } else if (!BellGuardHome.active(golem)) {
            golem.setTarget(null);
            golem.getNavigation().stop();
            // The home is cleared only when the bell's chunk is loaded in the golem's dimension
            // and the block is no longer a bell. An unloaded home, or one in another dimension, is
            // kept until it can be checked.
            if (state.bellHome.dimension().equals(golem.level().dimension()) && golem.level().isLoaded(state.bellHome.pos())
                    && !golem.level().getBlockState(state.bellHome.pos()).is(Blocks.BELL)) {
                state.bellHome = null;
            }
        } else {
            if (golem.getTarget() != null && !BellGuardHome.inside(golem, golem.getTarget().blockPosition())) {
                golem.setTarget(null);
            }
            Path current = golem.getNavigation().getPath();
            long now = golem.level().getGameTime();
            if (now >= nextPath) {
                nextPath = now + 40L;
                // A path that would now take the body through a disallowed block is dropped, so
                // isDone lets the golem repath in this same check.
                if (current != null && !BellGuardHome.permittedPath(golem, current, state.bellController)) {
                    golem.getNavigation().stop();
                }
                if (golem.getNavigation().isDone()) {
                    BlockPos home = state.bellHome.pos();
                    for (int attempt = 0; attempt < 8; attempt++) {
                        // Up to 8 tries at random x and z offsets of -4..4 at the bell's height;
                        // for example, nextInt(9) returning 0 gives -4. If every try fails, the
                        // golem idles until the next check 40 ticks later.
                        BlockPos target = home.offset(golem.getRandom().nextInt(9) - 4, 0, golem.getRandom().nextInt(9) - 4);
                        if (!LoadedMobNavigation.loaded(golem, target) || !BellGuardHome.allowed(golem, target, state.bellController)) {
                            continue;
                        }
                        Path path = golem.getNavigation().createPath(target, 1);
                        // Only a full path whose remaining nodes all keep the body in allowed
                        // blocks is followed.
                        if (path != null && path.canReach() && BellGuardHome.permittedPath(golem, path, state.bellController)) {
                            golem.getNavigation().moveTo(path, 0.8D);
                            break;
                        }
                    }
                }
            }
        }
    }
}
