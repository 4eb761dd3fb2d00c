/*
 * Drives a stabled horse or llama about once a second toward one of three targets, chosen from its
 * StableData mode and its place in the owner's caravan: the nearest stand around its post, a stand
 * at the route destination, or a point 2.5 blocks behind the animal ahead of it. tick picks the
 * target, and every refusal goes through waitHere, which stops navigation and stores a reason
 * string in StableData.activity. move is the only place that builds and starts a path, after it
 * checks retry backoff, loaded chunks and permission for every path node. The goal gives way to
 * vanilla llama caravans and shares StableData and the owner's StableState entry with
 * StableService.
 */
package dev.braritec.rpg.industry.stables;

import dev.braritec.rpg.mobai.life.LoadedMobNavigation;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.Llama;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Moves a stabled animal to its post, route stand or caravan front only while the owner, target and path are loaded and permitted. */
public final class StableGoal extends Goal {

    private final AbstractHorse horse;
    /**
     * Game time before which tick does nothing; each evaluation sets it 20 ticks ahead, so the
     * checks run about once a second.
     */
    private long nextMove;
    /**
     * Game time until which move refuses to path to lastAttempt; set 200 ticks ahead after three
     * unreachable paths.
     */
    private long retryAfter;
    /**
     * Consecutive unreachable-path results for lastAttempt; reset when the target block changes,
     * when a move starts, or when backoff begins.
     */
    private int failures;
    /**
     * Target block of the previous move call; a different target clears failures and backoff.
     */
    private BlockPos lastAttempt;

    public StableGoal(AbstractHorse horse) {
        this.horse = horse;
        // The MOVE and LOOK flags stop other goals that use those controls from running alongside
        // this one.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Runs only for enabled, peaceful animals, and leaves a llama alone when it is already in
        // a vanilla caravan or has one trailing it.
        return StableService.enabled(horse) && StableService.peaceful(horse)
                && (!(horse instanceof Llama llama) || !llama.inCaravan() && !llama.hasCaravanTail());
    }

    @Override
    public boolean canContinueToUse() {
        // Re-checks the start conditions every tick, so the goal ends as soon as the animal is
        // disabled, stops being peaceful or joins a vanilla caravan.
        return canUse();
    }

    @Override
    public void start() {
        horse.getNavigation().stop();
        // Zeroing nextMove makes the first tick run its checks at once.
        nextMove = 0;
    }

    @Override
    public void stop() {
        horse.getNavigation().stop();
        StableData.of(horse).activity = "paused";
    }

    /**
     * Every branch that declines to move ends here, so no stale path keeps running while the
     * reason is shown.
     */
    private void waitHere(String reason) {
        horse.getNavigation().stop();
        StableData.of(horse).activity = reason;
    }

    @Override
    public void tick() {
        var level = (ServerLevel) horse.level();
        long now = level.getGameTime();
        if (now < nextMove) return;
        nextMove = now + 20;
        StableData data = StableData.of(horse);
        data.lastChecked = horse.blockPosition().immutable();
        // getPlayer returns null when the keeper is offline, which falls into the owner_away case
        // below.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(data.keeper);
        // 4096 is 64 squared: the owner must be alive, in the same level, within 64 blocks and
        // standing where StableService.access allows.
        if (owner == null || owner.level() != level || !owner.isAlive()
                || horse.distanceToSqr(owner) > 4096 || !StableService.access(owner, owner.blockPosition())) {
            waitHere("owner_away"); return;
        }
        if (!StableService.permits(horse, horse.blockPosition())) { waitHere("blocked"); return; }
        if (data.mode.equals("wait")) { waitHere("wait"); return; }
        if (data.mode.equals("post")) {
            // A post in this dimension whose chunk is not loaded counts as unobserved rather than
            // missing, so the animal neither paths toward it nor treats it as lost.
            if (data.post != null && data.post.dimension().equals(level.dimension()) && !level.hasChunkAt(data.post.pos())) {
                waitHere("unobserved"); return;
            }
            // 1024 is 32 squared, so the post must be within 32 blocks and still pass
            // StablePost.access, which checks the fence, hay and stands again.
            if (data.post == null || !data.post.dimension().equals(level.dimension())
                    || horse.blockPosition().distSqr(data.post.pos()) > 1024
                    || !StablePost.access(owner, data.post.pos())) waitHere("post_missing");
            else post(data.post.pos(), "post");
            return;
        }
        // Any mode other than wait or post is handled as caravan travel, using the owner's group
        // entry.
        StableState.Entry group = StableService.state(owner).entry(owner.getUUID());
        // indexOf gives -1 when the animal is not in the caravan list, 0 for the leader, and the
        // queue position for followers.
        int index = group.caravan().indexOf(horse.getUUID());
        if (index < 0) { waitHere("detached"); return; }
        if (index == 0) {
            if (!group.travelling()) { waitHere("lead"); return; }
            GlobalPos destination = group.destination();
            if (destination != null && destination.dimension().equals(level.dimension())
                    && !level.hasChunkAt(destination.pos())) { waitHere("unobserved"); return; }
            if (destination == null || !destination.dimension().equals(level.dimension())
                    || !StablePost.access(owner, destination.pos())) waitHere("post_missing");
            else post(destination.pos(), "route");
            return;
        }
        GlobalPos destination = group.destination();
        // getFirst is the leader; followers check whether it has reached the destination before
        // they fall back to following.
        AbstractHorse owned = StableService.resolve(owner, group.caravan().getFirst());
        // 16 is 4 squared: once the leader is within 4 blocks of the destination, followers spread
        // over its stands instead of queuing behind it.
        if (group.travelling() && destination != null && destination.dimension().equals(level.dimension())
                && owned != null && owned.blockPosition().distSqr(destination.pos()) < 16
                && StablePost.access(owner, destination.pos())) {
            List<BlockPos> posts = StablePost.stands(level, destination.pos());
            if (!posts.isEmpty()) {
                // The modulo spreads followers round-robin; with four stands, follower 4 gets
                // stand 0 and follower 5 gets stand 1.
                BlockPos assigned = posts.get(index % posts.size());
                Vec3 destinationCenter = Vec3.atBottomCenterOf(assigned);
                if (horse.distanceToSqr(destinationCenter) < 2) { waitHere("arrival"); return; }
                move(assigned, destinationCenter, "route");
                return;
            }
        }
        // Each follower tracks only the animal directly ahead of it in the caravan list.
        AbstractHorse front = StableService.resolve(owner, group.caravan().get(index - 1));
        if (front == null) { waitHere("unobserved"); return; }
        // 576 is 24 squared; a front animal that is farther away, disabled or in a block this
        // animal may not enter breaks the chain.
        if (!StableService.enabled(front) || horse.distanceToSqr(front) > 576 || !StableService.permits(horse, front.blockPosition())) {
            waitHere("separated"); return;
        }
        // Without line of sight the follower walks to where it last saw the same front animal, but
        // only within 100 ticks of that sighting and only if it is at least about 1.4 blocks away;
        // otherwise it waits.
        if (!horse.hasLineOfSight(front)) {
            if (observedFront != null && front.getUUID().equals(observedFrontId)
                    && now - frontSeenAt <= 100 && horse.distanceToSqr(observedFront) >= 2) {
                move(BlockPos.containing(observedFront), observedFront, "investigating");
            } else waitHere("leader_unobserved");
            return;
        }
        observedFront = front.position(); observedFrontId = front.getUUID(); frontSeenAt = now;
        double distance = horse.distanceToSqr(front);
        // 12.25 is 3.5 squared, so followers stop once within 3.5 blocks of the animal ahead.
        if (distance < 12.25) { waitHere("caravan"); return; }
        // Horizontal unit vector from the front animal toward this one, scaled to 2.5: with the
        // front at (0,64,0) and this animal at (6,65,8) the target becomes (1.5,64,2).
        var offset = horse.position().subtract(observedFront).multiply(1, 0, 1).normalize().scale(2.5);
        Vec3 target = observedFront.add(offset);
        move(BlockPos.containing(target), target, "caravan");
    }

    /**
     * Chooses the stand around the given post that lies closest to the animal, measured to the
     * bottom centre of each stand.
     */
    private void post(BlockPos object, String activity) {
        List<BlockPos> posts = StablePost.stands((ServerLevel) horse.level(), object);
        BlockPos assigned = posts.stream().min(Comparator.comparingDouble(p -> horse.distanceToSqr(Vec3.atBottomCenterOf(p)))).orElse(null);
        if (assigned == null) { waitHere("post_missing"); return; }
        // Within one block of the stand the animal stops, and the reason is arrival for route
        // destinations and post otherwise.
        if (horse.distanceToSqr(Vec3.atBottomCenterOf(assigned)) < 1) { waitHere(activity.equals("route") ? "arrival" : "post"); return; }
        move(assigned, Vec3.atBottomCenterOf(assigned), activity);
    }

    /**
     * Last position, identity and game time at which the front animal was in line of sight, used
     * by the investigating branch.
     */
    private Vec3 observedFront;
    private UUID observedFrontId;
    private long frontSeenAt;

    private void move(BlockPos post, Vec3 target, String activity) {
        // A new target resets the failure count and backoff, so it is tried at once.
        if (!post.equals(lastAttempt)) { lastAttempt = post.immutable(); failures = 0; retryAfter = 0; }
        if (horse.level().getGameTime() < retryAfter) { waitHere("blocked"); return; }
        if (!LoadedMobNavigation.loaded(horse, post)) { waitHere("unobserved"); return; }
        if (!StableService.permits(horse, post)) { waitHere("denied"); return; }
        BlockPos start = horse.blockPosition();
        // Plus and minus bind tighter than the shift, so this is (x - 44) >> 4, the chunk
        // coordinate; the four bounds cover every chunk within 44 blocks.
        int minimumX = start.getX() - 44 >> 4;
        int maximumX = start.getX() + 44 >> 4;
        int minimumZ = start.getZ() - 44 >> 4;
        int maximumZ = start.getZ() + 44 >> 4;
        ServerChunkCache chunks = ((ServerLevel) horse.level()).getChunkSource();
        // Any unloaded chunk in that square refuses the move, so path finding stays inside loaded
        // terrain.
        for (int chunkX = minimumX; chunkX <= maximumX; chunkX++)
            for (int chunkZ = minimumZ; chunkZ <= maximumZ; chunkZ++)
                if (!chunks.hasChunk(chunkX, chunkZ)) { waitHere("unobserved"); return; }
        Path path = horse.getNavigation().createPath(post, 0, 36);
        // A missing or partial path counts as a failure; on the third in a row, retries are
        // blocked for 200 ticks and the count starts again.
        if (path == null || !path.canReach()) {
            if (++failures >= 3) { retryAfter = horse.level().getGameTime() + 200; failures = 0; }
            waitHere("blocked"); return;
        }
        // Every node must be permitted, not only the end point, so the route never crosses a
        // refused block.
        for (int i = 0; i < path.getNodeCount(); i++) {
            if (!StableService.permits(horse, path.getNodePos(i))) { waitHere("blocked"); return; }
        }
        // A successful start clears the failure count and records the requested activity.
        if (horse.getNavigation().moveTo(path, 0.9)) { failures = 0; StableData.of(horse).activity = activity; }
        else waitHere("blocked");
    }
}
