/*
 * Decides whether an item transfer may touch given containers by reducing each container to world
 * endpoints (level plus block position) and checking territory rules on every one. manual checks a
 * player's direct use, while containers and loose check automated moves between two containers or
 * from an entity into a container. collect walks compound containers recursively, using an
 * identity map to skip repeats. allowed then requires every endpoint to be loaded and open to
 * automation, and every pair to share a level, pass CityProtection.crossing and the caller's local
 * predicate. Any unresolved part or runtime failure denies the transfer.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.permissions.BaseAccess;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class AutomaticInventoryBoundary {
	private AutomaticInventoryBoundary() { }
	public static boolean manual(ServerPlayer player, Container container) {
		final var containers = new ArrayList<TerritoryCompatibility.ContainerEndpoint>();
		// A false result from collect (removed, unresolvable or overly nested container) denies
		// access before any permission is checked.
		if (!collect(container, containers, new IdentityHashMap<>())) return false;
		// Each endpoint must be in the player's own level and pass both the base container check
		// and territory ACCESS for the player's UUID.
		for (var endpoint : containers)
			if (endpoint.level() != player.level()
					|| !BaseAccess.mayUseContainer(endpoint.level(), endpoint.position(), player.getUUID())
					|| !TerritoryCompatibility.allows(endpoint.level(), endpoint.position(), player.getUUID(), TerritoryCompatibility.Action.ACCESS))
				return false;
		return true;
	}
	public static boolean containers(Container source, Container destination,
			BiPredicate<TerritoryCompatibility.ContainerEndpoint, TerritoryCompatibility.ContainerEndpoint> local) {
		final var containers = new ArrayList<TerritoryCompatibility.ContainerEndpoint>();
		final var seen = new IdentityHashMap<Object, Boolean>();
		// One seen map serves both sides, so a destination already visited as part of the source
		// is skipped rather than listed twice; && stops at the first failure.
		return collect(source, containers, seen) && collect(destination, containers, seen) && allowed(containers, local);
	}

	public static boolean loose(Entity source, Container destination,
			BiPredicate<TerritoryCompatibility.ContainerEndpoint, TerritoryCompatibility.ContainerEndpoint> local) {
		if (source == null || source.isRemoved() || !(source.level() instanceof ServerLevel)) return false;
		final var containers = new ArrayList<TerritoryCompatibility.ContainerEndpoint>();
		// Always true after the guard above; it only binds the level variable.
		if (source.level() instanceof ServerLevel level)
			containers.add(new TerritoryCompatibility.ContainerEndpoint(level, source.blockPosition()));
		return collect(destination, containers, new IdentityHashMap<>()) && allowed(containers, local);
	}

	private static boolean collect(Container container, List<TerritoryCompatibility.ContainerEndpoint> out, IdentityHashMap<Object, Boolean> seen) {
		// A null container adds nothing and counts as success; an already seen container is
		// skipped, which also ends cycles in nested compounds.
		if (container == null || seen.put(container, Boolean.TRUE) != null) return true;
		// The size is read after the put, so the 33rd distinct container fails the whole walk.
		if (seen.size() > 32) return false;
		if (container instanceof CompoundContainer) {
			// A CompoundContainer whose halves cannot be reached through CompoundContainerParts
			// cannot be resolved, so it denies.
			if (!(container instanceof CompoundContainerParts parts)) return false;
			return collect(parts.forest$first(), out, seen) && collect(parts.forest$second(), out, seen);
		}
		if (container instanceof BlockEntity block
				&& block.getLevel() instanceof ServerLevel level) {
			if (block.isRemoved()) return false;
			out.add(new TerritoryCompatibility.ContainerEndpoint(level, block.getBlockPos()));
			return true;

		}
		if (container instanceof Entity entity && entity.level() instanceof ServerLevel level) {
			if (entity.isRemoved()) return false;
			out.add(new TerritoryCompatibility.ContainerEndpoint(level, entity.blockPosition()));
			return true;

		}
		// Containers that are neither block entities nor entities go through locateContainer; a
		// failed lookup denies, while a lookup with no endpoint adds nothing.
		var lookup = TerritoryCompatibility.locateContainer(container);
		if (lookup.failed()) return false;
		if (lookup.endpoint() != null) out.add(lookup.endpoint());
		return true;
	}

	private static boolean allowed(List<TerritoryCompatibility.ContainerEndpoint> endpoints,
			BiPredicate<TerritoryCompatibility.ContainerEndpoint, TerritoryCompatibility.ContainerEndpoint> local) {
		for (var endpoint : endpoints)
			if (!endpoint.level().isLoaded(endpoint.position())
					|| !TerritoryCompatibility.allows(endpoint.level(), endpoint.position(), null, TerritoryCompatibility.Action.AUTOMATION))
				return false;
		try {
			// Each later endpoint is tested against every earlier one, only in the
			// earlier-to-later direction; three endpoints give pairs (0,1), (0,2), (1,2), and a
			// single endpoint gives none.
			for (int j = 1; j < endpoints.size(); j++)
				for (int i = 0; i < j; i++) {
					var from = endpoints.get(i);
					var to = endpoints.get(j);
					if (from.level() == to.level()
							&& CityProtection.crossing(from.level(), from.position(), to.position())
							&& local.test(from, to)) continue;
					return false;
				}
		} catch (RuntimeException failure) {
			return false;
		}
		return true;
	}
}
