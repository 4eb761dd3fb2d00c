/*
 * Every 40 game ticks, picks one step for the pet based on PetData.mode. The pet holds still for
 * wait, chases the keeper for follow, or walks to a rest point at home for rest, rain or darkness.
 * Otherwise it idles or wanders around home in a 16-phase cycle. Every branch ends in waitHere or
 * move, and both record the activity string that PetMenu shows. canUse drops the goal while the
 * pet is hurt, wet, burning, leashed, riding, ridden or in love, and stop leaves the activity as
 * "paused".
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Drives a tame animal's follow, wait, rest and home routine modes. */
public final class PetRoutineGoal extends Goal {
    private final TamableAnimal pet;
    private long nextMove;

    public PetRoutineGoal(TamableAnimal pet) {
        this.pet = pet;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override public boolean canUse() {
        // After being hit by a mob, the goal stays unusable for 100 ticks from that hit's
        // timestamp.
        return PetService.active(pet) && pet.isAlive() && !pet.isNoAi()
                && !pet.isPassenger() && !pet.isVehicle() && !pet.isLeashed()
                && !pet.isInWater() && !pet.isOnFire() && pet.hurtTime == 0
                && (pet.getLastHurtByMob() == null
                || pet.tickCount - pet.getLastHurtByMobTimestamp() > 100)
                && !pet.isInLove();
    }

    /**
     * The same checks run every tick, so the goal ends as soon as any of them fails.
     */
    @Override public boolean canContinueToUse() {
        return canUse();
    }

    @Override public void start() {
        pet.getNavigation().stop();
        // Resetting nextMove makes the first tick decide at once.
        nextMove = 0L;
        pet.setOrderedToSit(false);
    }

    @Override public void stop() {
        pet.getNavigation().stop();
        PetService.pose(pet, false);
        PetData.of(pet).activity = "paused";
    }

    @Override public void tick() {
        ServerLevel level = (ServerLevel) pet.level();
        PetData data = PetData.of(pet);
        long now = level.getGameTime();
        if (now < nextMove) return;
        // Limits decisions to one every 40 ticks; ticks in between keep the current path or pose.
        nextMove = now + 40L;

        // An unpermitted current position overrides every mode, including wait.
        if (!PetService.permits(pet, pet.blockPosition())) {
            waitHere("blocked", false);
            return;
        }
        if (data.mode.equals("wait")) {
            waitHere("wait", true);
            return;
        }
        if (data.mode.equals("follow")) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.keeper);
            if (owner == null || owner.level() != level || !owner.isAlive() || owner.isSpectator()
                    || pet.distanceToSqr(owner) > 1_024.0) {
                waitHere("owner_away", false);
                return;
            }
            // 6.25 is 2.5 squared; within 2.5 blocks the pet stops and looks at the keeper instead
            // of pathing.
            if (pet.distanceToSqr(owner) < 6.25) {
                waitHere("follow", false);
                pet.getLookControl().setLookAt(owner, 20.0F, 20.0F);
                return;
            }
            move(owner.blockPosition(), owner.position(), "follow");
            return;
        }
        // Every mode other than wait and follow needs a valid home.
        if (!PetService.homeValid(pet)) {
            waitHere("home_missing", false);
            return;
        }
        BlockPos home = data.home.pos();
        if (pet.blockPosition().distSqr(home) > 1_024.0) {
            waitHere("too_far", false);
            return;
        }

        // Rain or darkness sends the pet to its rest point even in routine mode.
        if (data.mode.equals("rest") || level.isRaining() || level.isDarkOutside()) {
            Vec3 point = PetService.restPoint(pet, home);
            // The pet counts as arrived within about 0.87 blocks horizontally (the square root of
            // 0.75) and 0.8 vertically.
            if (pet.position().subtract(point).horizontalDistanceSqr() < 0.75
                    && Math.abs(pet.getY() - point.y) < 0.8) {
                waitHere("rest", true);
                return;
            }
            move(BlockPos.containing(point), point, "returning");
            return;
        }

        // The phase advances every 100 ticks and is shifted by the UUID hash, so pets are out of
        // step with each other; floorMod keeps it in 0..15 even for negative hashes. For example,
        // now 1000 and hash 3 give 10 + 3 = phase 13.
        int phase = Math.floorMod(now / 100L + pet.getUUID().hashCode(), 16);
        // Even phases, half the cycle, idle in place and look at the keeper when within 8 blocks
        // (64 squared).
        if (phase % 2 == 0) {
            waitHere("relax", false);
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.keeper);
            if (owner != null && owner.level() == level && pet.distanceToSqr(owner) < 64.0) {
                pet.getLookControl().setLookAt(owner, 20.0F, 20.0F);
            }
            return;
        }

        int[][] offsets = {{2,0},{2,2},{0,2},{-2,2},{-2,0},{-2,-2},{0,-2},{2,-2}};
        // Odd phases 1 to 15 map through phase / 2 to the eight points two blocks around home;
        // phase 13 gives index 6, which is {0, -2}.
        int[] offset = offsets[phase / 2];
        BlockPos target = home.offset(offset[0], pet instanceof Parrot ? 1 : 0, offset[1]);
        // The target must be permitted, empty with empty space above, and, except for parrots
        // (which aim one block higher), have a solid-rendering block below.
        if (!PetService.permits(pet, target) || !level.getBlockState(target).isAir()
                || !level.getBlockState(target.above()).isAir()
                || !(pet instanceof Parrot) && !level.getBlockState(target.below()).isSolidRender()) {
            waitHere("relax", false);
            return;
        }
        move(target, Vec3.atBottomCenterOf(target), "routine");
    }

    private void waitHere(String activity, boolean rest) {
        pet.getNavigation().stop();
        PetService.pose(pet, rest);
        PetData.of(pet).activity = activity;
    }

    private void move(BlockPos target, Vec3 point, String activity) {
        // Clears any sitting or resting pose before the pet tries to walk.
        PetService.pose(pet, false);
        if (!PetService.permits(pet, target) || !LoadedMobNavigation.loaded(pet, target)) {
            waitHere("blocked", false);
            return;
        }
        // Accuracy 0 asks for a path that ends on the target itself; canReach is false when the
        // path stops short of it.
        Path path = pet.getNavigation().createPath(target, 0);
        if (path == null || !path.canReach()) {
            waitHere("blocked", false);
            return;
        }
        // Every node is checked, so a route through an unpermitted block is refused even when both
        // ends are allowed.
        for (int i = 0; i < path.getNodeCount(); i++) {
            if (!PetService.permits(pet, path.getNodePos(i))) {
                waitHere("blocked", false);
                return;
            }
        }
        // Moves at 0.9 times normal speed; the activity is recorded only when navigation accepts
        // the path.
        if (pet.getNavigation().moveTo(path, 0.9)) {
            PetData.of(pet).activity = activity;
        } else {
            waitHere("blocked", false);
        }
    }
}
