/*
 * Keeps a short per-level list of recent noises that mobs can query to investigate. hear turns
 * explosion and bell events into noises, and record stores them. nearby returns the newest real
 * noise in range, or else asks EchoDecoy. The map is weakly keyed by level, so an unloaded level's
 * list does not keep that level in memory.
 */
package dev.braritec.rpg.mobai.life;

import dev.braritec.rpg.industry.spell.EchoDecoy;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

public final class LivingWorldNoise {
	public record Noise(BlockPos position, long tick, int radius, UUID illusion) {
		/**
		 * Real noises have no illusion id.
		 */
		public Noise(BlockPos position, long tick, int radius) { this(position, tick, radius, null); }
	}
	private static final Map<ServerLevel, ArrayDeque<Noise>> RECENT = new WeakHashMap<>();
	private LivingWorldNoise() {}
	/** Converte explosões e sinos ouvidos no mundo em ruídos guardados. */
	public static void hear(ServerLevel level, Holder<GameEvent> event, Vec3 point, GameEvent.Context context) {
		boolean explosion = event.equals(GameEvent.EXPLODE);
		BlockPos position = BlockPos.containing(point);
		// A block change only counts as a bell when the block at that spot is loaded and is
		// currently a bell.
		boolean bell = event.equals(GameEvent.BLOCK_CHANGE) && level.isLoaded(position)
				&& level.getBlockState(position).getBlock() instanceof BellBlock;
		// Explosions are heard within 16 blocks and bells within 12.
		if (explosion || bell) record(level, position, explosion ? 16 : 12);
	}
	/** Registra um ruído, ignorando repetições próximas e recentes. */
	public static void record(ServerLevel level, BlockPos pos, int radius) {
		if (!level.isLoaded(pos)) return; var events = RECENT.computeIfAbsent(level, iterated -> new ArrayDeque<>());
		// Expired entries are removed on every record, so the list only holds noises younger than
		// NOISE_MEMORY_TICKS plus the new one.
		long now = level.getGameTime(); events.removeIf(noise -> now - noise.tick() > LivingWorldRules.NOISE_MEMORY_TICKS);
		// A noise under 2 blocks (squared distance below 4) from one recorded less than 20 ticks
		// ago is dropped as a repeat. Beyond that, the oldest entries are evicted so at most 8
		// remain, and the radius is clamped to 1..16.
		if (events.stream().anyMatch(noise -> now - noise.tick() < 20 && noise.position().distSqr(pos) < 4)) return;
		while (events.size() >= 8) events.removeFirst(); events.addLast(new Noise(pos.immutable(), now, Math.clamp(radius, 1, 16)));
	}
	public static Noise nearby(ServerLevel level, BlockPos origin, long after) {
		var events = RECENT.get(level); if (events == null) return null; Noise best = null;
		// Entries are in insertion order, so the last match, the newest, wins. The range test is
		// squared: a bell of radius 12 reaches origins within squared distance 144.
		for (Noise noise : events) if (noise.tick() > after && level.getGameTime() - noise.tick() <= LivingWorldRules.NOISE_MEMORY_TICKS && origin.distSqr(noise.position()) <= (double) noise.radius() * noise.radius()) best = noise;
		return best;
	}
	/** Ruído real tem prioridade; caso contrário consulta a ilusão do EchoDecoy. */
	public static Noise nearby(ServerLevel level, Mob mob, long after, boolean natural) {
		// When natural is false, real noises are skipped and only the EchoDecoy illusion is
		// consulted.
		Noise real = natural ? nearby(level, mob.blockPosition(), after) : null;
		return real != null ? real : EchoDecoy.hear(mob, after);
	}
}
