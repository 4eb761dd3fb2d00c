/*
 * Walks a tame pet to its bound home, or to points around it, following the order a supplied
 * function reads for it. canUse latches the current order into active, and the goal continues only
 * while that same order comes back. Any change of mode, dimension or home therefore stops the goal
 * and lets it restart with the new order. move runs once on start and then every 40 ticks. It
 * checks the home can be reached, picks a target, stops near it and otherwise paths there at speed
 * 1.1.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.mobai.life.CatBedHome;

import java.util.EnumSet;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Moves tame pets toward their bound home according to their companion order. */
public class CompanionHomeMovementGoal extends Goal {
    private final TamableAnimal animal;
    private final Function<TamableAnimal, Order> orders;
    private Order active;
    private long nextMove;

    public CompanionHomeMovementGoal(TamableAnimal animal, Function<TamableAnimal, Order> orders) {
        this.animal = animal;
        this.orders = orders;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    /**
     * Mode is kept as its serialized name. The home is stored as an immutable position, so record
     * equality in canContinueToUse stays stable.
     */
    public record Order(String mode, String dimension, BlockPos home) {
        public Order {
            home = home.immutable();
        }

        /**
         * STAY and PASSIVE are not home modes, so pets in those modes never use this goal.
         */
        public boolean homeMode() {
            return mode.equals(CompanionMode.WANDER.getSerializedName())
                    || mode.equals(CompanionMode.PATROL.getSerializedName())
                    || mode.equals(CompanionMode.RETREAT.getSerializedName())
                    || mode.equals(CompanionMode.DEFENDER.getSerializedName());
        }
    }

    @Override
    public boolean canUse() {
        Order order = orders.apply(animal);
        if (!eligible(order)) return false;
        active = order;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        Order order = orders.apply(animal);
        return eligible(order) && order.equals(active);
    }

    private boolean eligible(Order order) {
        // Pets handled by PetService, sitting, riding or holding an attack target are left to
        // other behaviour. A blank dimension means no home is bound.
        return !PetService.active(animal)
                && animal.isTame()
                && animal.isAlive()
                && !animal.isPassenger()
                && !animal.isOrderedToSit()
                && animal.getTarget() == null
                && order != null
                && order.homeMode()
                && !order.dimension().isBlank();
    }

    @Override
    public void start() {
        animal.getNavigation().stop();
        nextMove = 0;
        move();
    }

    @Override
    public void stop() {
        animal.getNavigation().stop();
        active = null;
    }

    @Override
    public void tick() {
        if (animal.level() instanceof ServerLevel level && level.getGameTime() >= nextMove) move();
    }

    private void move() {
        if (active == null || !(animal.level() instanceof ServerLevel level)) return;
        nextMove = level.getGameTime() + 40L;
        // Cats stop instead of walking home when CatBedHome reports their bed home is not intact.
        if (animal instanceof Cat cat
                && !CatBedHome.intact(cat, active.dimension(), active.home())) {
            animal.getNavigation().stop();
            return;
        }
        // 4096 is 64 blocks squared, the farthest distance from which a pet is led home.
        if (!active.dimension().equals(level.dimension().identifier().toString())
                || !level.isLoaded(active.home())
                || !level.getWorldBorder().isWithinBounds(active.home())
                || animal.blockPosition().distSqr(active.home()) > 4096.0) {
            // Unreachable, unloaded or far homes stop navigation instead of guessing a destination.
            animal.getNavigation().stop();
            return;
        }

        BlockPos target = active.home();
        if (active.mode().equals(CompanionMode.PATROL.getSerializedName())
                || active.mode().equals(CompanionMode.WANDER.getSerializedName())) {
            // Patrol and wander visit one of eight offsets around home, chosen by game time and
            // UUID. Example: game time 1000 with the patrol period of 100 gives 10; adding a UUID
            // hash of 3 gives 13, and floorMod by 8 picks phase 5. Patrol moves to a new phase
            // every 100 ticks and wander every 180. An offset point that is unloaded or outside
            // the border falls back to the home itself.
            CompanionMode mode = active.mode().equals(CompanionMode.PATROL.getSerializedName())
                    ? CompanionMode.PATROL : CompanionMode.WANDER;
            long period = mode == CompanionMode.PATROL ? 100L : 180L;
            int phase = (int) Math.floorMod(level.getGameTime() / period + animal.getUUID().hashCode(), 8L);
            CompanionOrderRules.Offset offset = CompanionOrderRules.offset(mode, phase);
            BlockPos candidate = active.home().offset(offset.x(), 0, offset.z());
            if (level.isLoaded(candidate) && level.getWorldBorder().isWithinBounds(candidate)) target = candidate;
        }

        // Being within 1.5 blocks of the target counts as arrived.
        if (animal.distanceToSqr(Vec3.atBottomCenterOf(target)) <= 2.25) {
            animal.getNavigation().stop();
            // Retreat ends with the pet sitting at its home.
            if (active.mode().equals(CompanionMode.RETREAT.getSerializedName())) {
                animal.setOrderedToSit(true);
                animal.setInSittingPose(true);
            }
            return;
        }
        if (!loadedCorridor(level, animal.blockPosition(), target)) {
            // Wait instead of forcing chunk loads along the route.
            animal.getNavigation().stop();
            return;
        }
        // A path that cannot fully reach the target is dropped rather than followed partway.
        Path path = animal.getNavigation().createPath(target, 0);
        if (path == null || !path.canReach()) {
            animal.getNavigation().stop();
            return;
        }
        animal.getNavigation().moveTo(path, 1.1D);
    }

    private static boolean loadedCorridor(ServerLevel level, BlockPos from, BlockPos to) {
        // Covers every chunk in the box between pet and target, widened by 32 blocks on each side.
        // Shifting by 4 floors to chunk coordinates, so x from 0 to 100 spans chunks -2 through 8.
        int minX = (Math.min(from.getX(), to.getX()) - 32) >> 4;
        int maxX = (Math.max(from.getX(), to.getX()) + 32) >> 4;
        int minZ = (Math.min(from.getZ(), to.getZ()) - 32) >> 4;
        int maxZ = (Math.max(from.getZ(), to.getZ()) + 32) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!level.getChunkSource().hasChunk(x, z)) return false;
            }
        }
        return true;
    }
}
