/*
 * Central protection check for a block position. allows returns false for a null level, position
 * or action. Otherwise city protection, base access and every registered provider must all agree,
 * checked in that order. Providers and container locators sit in copy-on-write lists, so iteration
 * needs no locking while registration happens. Registering the same instance twice has no effect,
 * and closing the returned handle removes that instance.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.permissions.BaseAccess;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;

public final class TerritoryCompatibility {
	private static final CopyOnWriteArrayList<ProtectionProvider> PROVIDERS = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<ContainerLocator> CONTAINER_LOCATORS = new CopyOnWriteArrayList<>();

	private TerritoryCompatibility() {
	}

	/** Providers are consulted last and may only veto; they can never grant access to foreign bases. */
	public static AutoCloseable register(ProtectionProvider provider) {
		Objects.requireNonNull(provider, "provider");
		PROVIDERS.addIfAbsent(provider);
		return () -> PROVIDERS.remove(provider);
	}

	/**
	 * Registers a locator that maps a container to its level and position;
	 * the returned handle unregisters it.
	 */
	public static AutoCloseable registerContainerLocator(ContainerLocator locator) {
		Objects.requireNonNull(locator, "locator");
		CONTAINER_LOCATORS.addIfAbsent(locator);
		return () -> CONTAINER_LOCATORS.remove(locator);
	}

	/**
	 * Returns the first non-null endpoint. A locator that throws stops the search and marks the
	 * lookup as failed, which keeps an error distinct from the case where no locator recognised
	 * the container.
	 */
	static ContainerLookup locateContainer(Container container) {
		for (ContainerLocator locator : CONTAINER_LOCATORS) {
			try {
				ContainerEndpoint endpoint = locator.locate(container);
				if (endpoint != null) return new ContainerLookup(false, endpoint);
			} catch (RuntimeException ignored) {
				return new ContainerLookup(true, null);
			}
		}
		return new ContainerLookup(false, null);
	}

	public static boolean allows(ServerLevel level, BlockPos pos, UUID actor, Action action) {
		if (level == null || pos == null || action == null) return false;
		if (!CityProtection.action(level, pos, actor, action)
				|| !BaseAccess.allows(level, pos, actor, action)) return false;
		return providersAllow(level, pos, actor, action);
	}

	/**
	 * DENY, a null answer and a thrown exception all veto. PASS and ALLOW only let the next
	 * provider run, so with no providers registered the result is true.
	 */
	static boolean providersAllow(ServerLevel level, BlockPos pos, UUID actor, Action action) {
		for (ProtectionProvider provider : PROVIDERS) {
			Decision decision;
			try {
				// Each provider receives an immutable position, so no provider can change the
				// position that later providers see.
				decision = provider.decide(level, pos.immutable(), actor, action);
			} catch (RuntimeException ignored) {
				return false;
			}
			if (decision == null || decision == Decision.DENY) return false;
		}
		return true;
	}

	public enum Action { BUILD, ACCESS, CONTROL, FLUID, AUTOMATION, EXPLOSION }

	public enum Decision { PASS, ALLOW, DENY }

	@FunctionalInterface
	public interface ProtectionProvider { Decision decide(ServerLevel level, BlockPos pos, UUID actor, Action action); }

	@FunctionalInterface
	public interface ContainerLocator { ContainerEndpoint locate(Container container); }

	public record ContainerEndpoint(ServerLevel level, BlockPos position) {
		public ContainerEndpoint {
			Objects.requireNonNull(level, "level");
			position = Objects.requireNonNull(position, "position").immutable();
		}
	}

	/**
	 * failed is true only when a locator threw; endpoint is null whenever the lookup failed or no
	 * locator matched.
	 */
	record ContainerLookup(boolean failed, ContainerEndpoint endpoint) {}
}
