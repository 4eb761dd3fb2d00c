/*
 * Chooses and maintains a bat's flight target on each call. The target is cleared when the bat
 * cannot act or a player is too close, and an existing target is kept while it stays valid and
 * unexpired. Otherwise, no more often than every 100 to 139 ticks, it searches a small box for a
 * new one: a roost by day, or a forage spot near water or plants at night. The choice, its
 * activity name and a 160-tick deadline are stored in WildlifeData.
 */
package dev.braritec.rpg.industry.wildlife;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Picks and keeps roost or forage flight targets for bats. */
public final class WildlifeFlight {
    public static BlockPos target(Bat bat, ServerLevel l) {
        WildlifeData d = WildlifeData.of(bat);
        long now = l.getGameTime();
        // A player must be within 32 blocks but none closer than 4 (distance squared 16); failing
        // any check drops the target and sets the activity back to free.
        if (!bat.isAlive() || bat.isNoAi() || bat.isPassenger() || bat.isVehicle()
            || bat.isOnFire() || bat.hurtTime > 0 || !WildlifeEnvironment.nearbyPlayer(bat)
            || l.players().stream().anyMatch(p -> !p.isSpectator() && p.distanceToSqr(bat) < 16)) {
            d.flightTarget = null; d.activity = "free"; return null;
        }
        if (d.flightTarget != null) {
            BlockPos q = d.flightTarget;
            boolean rest = d.activity.equals("roost");
            // A roost target is kept only while it is still a roost and it is daytime; a forage
            // target is kept only while it is dark outside.
            if (now >= d.until || !WildlifeEnvironment.permits(bat, q) || !clear(bat, q)
                || (rest ? !(WildlifeEnvironment.roost(l, q) && !l.isDarkOutside())
                : !l.isDarkOutside())) {
                d.flightTarget = null; d.activity = "free";
            } else {
                // The bat starts resting once it is in the target block and within one block of
                // its centre.
                if (rest && bat.blockPosition().equals(q)
                    && bat.position().distanceToSqr(Vec3.atCenterOf(q)) < 1) bat.setResting(true);
                return q;
            }
        }
        if (bat.isResting() || now < d.nextFlight) return null;
        // floorMod of the id by 40 adds 0 to 39 ticks, so bats with ids 7 and 47 both wait 107
        // ticks.
        d.nextFlight = now + 100 + Math.floorMod(bat.getId(), 40);
        if (!WildlifeEnvironment.permits(bat, bat.blockPosition())) return null;
        BlockPos root = bat.blockPosition(); boolean rest = !l.isDarkOutside(); BlockPos best = null;
        for (BlockPos q : BlockPos.betweenClosed(root.offset(-3, -1, -3), root.offset(3, 3, 3))) {
            // At night only positions one block below the bat are tried, on every third column
            // relative to it (x and z offsets -3, 0 or 3).
            if (!rest && (q.getY() != root.getY() - 1 || (q.getX() - root.getX()) % 3 != 0
                || (q.getZ() - root.getZ()) % 3 != 0)) continue;
            if (!WildlifeEnvironment.permits(bat, q) || !l.getBlockState(q).isAir()) continue;
            boolean fits = rest ? WildlifeEnvironment.roost(l, q)
                : q.getY() <= root.getY() && WildlifeEnvironment.habitat(l, q, 4);
            // Keeps the nearest fitting position, excluding the bat's own block and its direct
            // neighbours (distSqr must exceed 1), and only if a clear ray reaches it; immutable is
            // needed because betweenClosed reuses one mutable position.
            if (fits && (best == null || q.distSqr(root) < best.distSqr(root))
                && q.distSqr(root) > 1 && clear(bat, q)) best = q.immutable();
        }
        if (best != null) {
            d.flightTarget = best;
            d.activity = rest ? "roost" : "forage_flight";
            d.until = now + 160;
        }
        return best;
    }

    private static boolean clear(Bat b, BlockPos q) {
        Vec3 from = b.getEyePosition(); Vec3 to = Vec3.atCenterOf(q);
        // Samples 13 points along the ray and gives up if any lies in an unloaded chunk before
        // clipping; the clip uses Fluid.ANY, so fluids also block the path.
        for (int i = 0; i <= 12; i++) {
            if (!b.level().hasChunkAt(BlockPos.containing(from.lerp(to, i / 12.0)))) return false;
        }
        return b.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.ANY, b)).getType() == HitResult.Type.MISS;
    }

    private WildlifeFlight() {}
}
