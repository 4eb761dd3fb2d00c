/*
 * Keeps a short-lived, per-level record of footprints left by walking mobs of kinds 0 to 3, which
 * WildlifeStudy finds with at() and draws with show(). The shared static map has weak level keys,
 * evicts by insertion order, and is pruned of expired tracks on every access through live().
 */
package dev.braritec.rpg.industry.wildlife;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class WildlifeTracks {
	public record Track(int kind, BlockPos floor, long tick, float heading) {}
	private static final Map<ServerLevel, LinkedHashMap<BlockPos, Track>> TRACES = new WeakHashMap<>();
	public static final int LIMIT = 256, LIFETIME = 12000;

	private static LinkedHashMap<BlockPos, Track> live(ServerLevel level) {
		var traces = TRACES.computeIfAbsent(level, key -> new LinkedHashMap<>());
		// Drops tracks older than LIFETIME ticks and any stamped later than the current game time.
		traces.values().removeIf(track -> level.getGameTime() - track.tick() < 0
				|| level.getGameTime() - track.tick() >= LIFETIME);
		return traces;
	}

	public static boolean substrate(ServerLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos) || !level.getBlockState(pos.above()).isAir()) return false;
		BlockState state = level.getBlockState(pos);
		return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.PODZOL)
				|| state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) || state.is(Blocks.SNOW_BLOCK);
	}

	public static void tick(Mob mob) {
		if (CreativeMobContexts.test(mob)) return;
		int kind = WildlifeEnvironment.kind(mob);
		if (kind < 0 || kind > 3 || !(mob.level() instanceof ServerLevel level)) return;
		var data = WildlifeData.of(mob); long now = level.getGameTime();
		// The ten-tick wait is booked before the other tests, so a mob that fails them is not
		// retested every tick.
		if (now < data.nextTrace) return; data.nextTrace = now + 10;
		if (!mob.isAlive() || mob.isNoAi() || !mob.onGround() || mob.isPassenger()
				|| !WildlifeEnvironment.nearbyPlayer(mob)) return;
		BlockPos floor = mob.blockPosition().below();
		if (!WildlifeEnvironment.permits(mob, floor) || !substrate(level, floor)) return;
		// The first valid floor only anchors the trail; a track needs a step from a previous
		// floor.
		if (data.lastTrace == null) { data.lastTrace = floor; return; }
		// Block positions give integer squared distances, so below 1 means the mob is still on the
		// same block.
		double moved = data.lastTrace.distSqr(floor); if (moved < 1) return;
		BlockPos previous = data.lastTrace; data.lastTrace = floor;
		if (moved > 16) return; // Large jumps leave no track.
		// Removing first moves a re-stepped block to the newest end, since put on an existing key
		// keeps its old place; the oldest entries are then evicted down to LIMIT.
		LinkedHashMap<BlockPos, Track> traces = live(level); traces.remove(floor);
		// Heading is the step angle in the x-z plane: from (0,64,0) to (1,64,1) it is pi/4.
		float heading = (float) Math.atan2(floor.getZ() - previous.getZ(), floor.getX() - previous.getX());
		traces.put(floor, new Track(kind, floor, now, heading));
		while (traces.size() > LIMIT) traces.remove(traces.keySet().iterator().next());
	}

	public static Optional<Track> at(ServerLevel level, BlockPos pos) {
		Track track = live(level).get(pos);
		return track != null && substrate(level, pos) ? Optional.of(track) : Optional.empty();
	}

	public static void show(ServerPlayer player, Track track) {
		var dust = new DustParticleOptions(0x635647, .5F);
		double dx = Math.cos(track.heading()), dz = Math.sin(track.heading());
		// Draws two rows of three specks, offset along the heading by -0.23, 0 and 0.23 and
		// sideways by 0.13 using the perpendicular (-dz, dx), sent only to this player.
		for (int step = 0; step < 3; step++) for (int side : new int[]{-1, 1}) {
			double forward = (step - 1) * .23, sideways = side * .13;
			player.level().sendParticles(player, dust, false, false, track.floor().getX() + .5 + dx * forward - dz * sideways,
					track.floor().getY() + 1.03, track.floor().getZ() + .5 + dz * forward + dx * sideways, 1, 0, 0, 0, 0);
		}
	}

	private WildlifeTracks() {}
}
