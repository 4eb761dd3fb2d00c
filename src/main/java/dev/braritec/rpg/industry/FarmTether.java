/*
 * Keeps a short-lived link from each pulled entity to the herding core that last pulled it, and
 * turns that link into steering for mobs. HerdingCoreBlock calls mark on every 5-tick pulse, which
 * refreshes the 15-tick window. held rechecks the core each time, and guide checks held before
 * overriding a mob's movement. The map is weak-keyed, so entries vanish once nothing else
 * references the entity.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.industry.electric.ElectricService;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks entities pulled by a herding core. A link lasts 15 ticks after the
 * core last marked the entity.
 */
public final class FarmTether {
	private record Link(BlockPos core, long until) {}

	private static final Map<Entity, Link> LINKS = new WeakHashMap<>();

	public static void mark(Entity entity, BlockPos core) {
		// immutable() stops a caller's mutable position from moving the link later.
		LINKS.put(entity, new Link(core.immutable(), entity.level().getGameTime() + 15L));
	}

	/**
	 * @return whether a loaded, licensed and unsignalled herding core is still
	 * holding the entity on the server.
	 */
	public static boolean held(Entity entity) {
		final var link = LINKS.get(entity);

		// hasChunkAt is checked before the block state, so an unloaded core ends the hold instead
		// of being read.
		return link != null
				&& entity.level() instanceof ServerLevel level
				&& level.getGameTime() <= link.until()
				&& level.hasChunkAt(link.core())
				&& level.getBlockState(link.core()).getBlock() instanceof HerdingCoreBlock
				&& ElectricService.licensed(level, link.core())
				&& !level.hasNeighborSignal(link.core());
	}

	/**
	 * Steers a held mob towards the point above its core, replacing its own movement.
	 */
	public static void guide(Mob mob) {
		if (!held(mob)) {
			return;
		}

		final var link = LINKS.get(mob);
		var target = Vec3.atBottomCenterOf(link.core()).add(0, 3.5, 0);

		if (target.subtract(mob.position()).horizontalDistance() < 3.0) {
			// Close in horizontally: aim lower.
			target = target.add(0, -1.5, 0);
		}

		final var delta = target.subtract(mob.position());
		final var distance = delta.length();

		mob.getNavigation().stop();
		mob.xxa = 0;
		mob.yya = 0;
		mob.zza = 0;

		if (distance < 0.65) {
			final var old = mob.getDeltaMovement();
			// At the target only downward motion is kept, so the mob can settle but not rise or
			// drift.
			mob.setDeltaMovement(0, Math.min(0, old.y), 0);
		} else {
			// Fixed-speed pull with a clamped vertical component.
			final var force = delta.scale(0.2 / distance);
			mob.setDeltaMovement(
					force.x,
					Math.clamp(force.y, -0.18, 0.14),
					force.z
			);
		}

		// Send the new velocity to clients.
		mob.syncVelocity = true;
	}

	private FarmTether() {}
}
