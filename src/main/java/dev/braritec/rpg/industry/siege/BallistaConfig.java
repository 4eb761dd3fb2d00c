/*
 * Holds the siege settings as a record whose compact constructor rejects any value outside fixed
 * bounds, and loads one copy per server from config/forest-ballista.json. get writes the defaults
 * when the file is missing, otherwise reads and parses it, and caches the outcome. Any failure is
 * cached as an empty Optional, which callers treat as the settings being paused, until clear drops
 * the entry so the next get reads the file again.
 */
package dev.braritec.rpg.industry.siege;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Bounded, versioned siege settings. */
public record BallistaConfig(int schema, boolean enabled, int range, int minimumRange, int windingSteps,
                             int stepTicks, int driveCost, int recoveryTicks, int anchorTicks,
                             int controlImmunityTicks, int projectileTicks, double projectileSpeed,
                             double projectileBaseDamage, int activeShotsPerWorld, int anchorsPerWorld,
                             int magazineTarget) {
	/**
	 * Constructing this when the class loads runs the same bound checks, so every default must
	 * stay inside the ranges below or the class fails to initialize.
	 */
	public static final BallistaConfig DEFAULT = new BallistaConfig(1, true, 24, 3, 3, 20, 2, 80, 40,
																	200, 100, 2.2D, 1.0D, 64, 32, 8);
	private static final Map<MinecraftServer, Optional<BallistaConfig>> CACHE = new WeakHashMap<>();

	public BallistaConfig {
		if (schema != 1) throw new IllegalArgumentException("Siege device settings schema");
		bound(range, 12, 32); bound(minimumRange, 2, 6); if (minimumRange >= range)
			throw new IllegalArgumentException("Ballista reach budget"); bound(windingSteps, 3, 6);
		bound(stepTicks, 20, 60); bound(driveCost, 2, 12); bound(recoveryTicks, 60, 240);
		bound(anchorTicks, 20, 60); bound(controlImmunityTicks, 160, 600); bound(projectileTicks, 40, 160);
		bound(activeShotsPerWorld, 8, 64); bound(anchorsPerWorld, 4, 32); bound(magazineTarget, 2, 32);
		// Double.isFinite is checked first because NaN fails every comparison and would otherwise
		// pass both range tests.
		if (!Double.isFinite(projectileSpeed) || projectileSpeed < 1.5D || projectileSpeed > 2.6D
			|| !Double.isFinite(projectileBaseDamage) || projectileBaseDamage < 0.5D
			|| projectileBaseDamage > 2D) throw new IllegalArgumentException("Ballista projectile budget");
	}
	private static void bound(int value, int low, int high) { if (value < low || value > high)
		throw new IllegalArgumentException("Ballista bounded setting"); }

	public static Optional<BallistaConfig> get(MinecraftServer server) { return CACHE.computeIfAbsent(server, s -> {
		try { Path file = s.getFile("config/forest-ballista.json");
			if (!Files.exists(file)) { Files.createDirectories(file.getParent());
				// CREATE_NEW throws if the file appeared after the exists check, which lands in
				// the catch and caches an empty result.
				Files.writeString(file, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
				return Optional.of(DEFAULT); }
			if (Files.size(file) > 8_192) throw new IllegalArgumentException("Ballista settings size");
			// Gson returns null for empty input, so requireNonNull turns a blank file into an
			// exception and therefore a paused state.
			return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(file), BallistaConfig.class)));
		} catch (Exception invalid) { LoggerFactory.getLogger("ForestSiege").error(
			"Siege device paused; original settings retained ({})", invalid.getClass().getSimpleName());
			return Optional.empty(); } }); }

	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
