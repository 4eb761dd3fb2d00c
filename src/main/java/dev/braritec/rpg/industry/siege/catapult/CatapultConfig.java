/*
 * Holds the server's catapult settings and rejects any value outside its fixed range in the
 * compact constructor, so an invalid file never produces a config. get loads the settings once per
 * server from a JSON file, writing DEFAULT when the file is missing. Any read, parse or bounds
 * failure is logged and cached as an empty Optional, so callers see catapults as paused until
 * clear drops the entry and the next get reads the file again.
 */
package dev.braritec.rpg.industry.siege.catapult;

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

/** Bounded server settings for catapults; invalid settings pause catapults instead of being corrected. */
public record CatapultConfig(int schema, boolean enabled, int range, int minimumRange, int windingSteps,
		int stepTicks, int driveCost, int recoveryTicks, int projectileTicks, double projectileSpeed,
		int activeShotsPerWorld, int magazineTarget, int splashRadius, int supportCooldownTicks, int foodReserve) {
	/**
	 * Every value must pass the constructor checks, e.g. range 28 lies within 16..32 and
	 * projectileSpeed 1.25 within 0.8..1.5.
	 */
	public static final CatapultConfig DEFAULT = new CatapultConfig(1, true, 28, 6, 4, 30, 3, 120, 100, 1.25, 32, 4, 3,
			100, 8);
	/**
	 * One entry per server, held weakly so it goes away with the server; an empty Optional is
	 * cached too, so a bad file is not re-read on every call.
	 */
	private static final Map<MinecraftServer, Optional<CatapultConfig>> CACHE = new WeakHashMap<>();

	public CatapultConfig { // schema and speed first, then the per-setting bounds.
		if (schema != 1 || !Double.isFinite(projectileSpeed)
				|| projectileSpeed < 0.8 || projectileSpeed > 1.5) {
			throw new IllegalArgumentException("Catapult budget");
		}
		bound(range, 16, 32);
		bound(minimumRange, 4, 10);
		bound(windingSteps, 4, 8);
		bound(stepTicks, 30, 80);
		bound(driveCost, 3, 12);
		bound(recoveryTicks, 100, 400);
		bound(projectileTicks, 60, 140);
		bound(activeShotsPerWorld, 4, 32);
		bound(magazineTarget, 1, 8);
		bound(foodReserve, 8, 64);
		bound(splashRadius, 2, 3);
		bound(supportCooldownTicks, 100, 400);
	}

	/**
	 * Bounds are inclusive: splashRadius 3 passes, 4 throws.
	 */
	private static void bound(int value, int low, int high) {
		if (value < low || value > high) throw new IllegalArgumentException("Catapult bounded setting");
	}

	public static Optional<CatapultConfig> get(MinecraftServer server) { // writes the defaults on first use; any failure caches an empty result.
		return CACHE.computeIfAbsent(server, k -> {
			try {
				Path path = server.getFile("config/forest-catapult.json");
				// CREATE_NEW throws if the file appears between the exists check and the write,
				// and that failure is cached as empty like any other.
				if (!Files.exists(path)) { Files.createDirectories(path.getParent()); Files.writeString(path, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW); return Optional.of(DEFAULT); }
				// Files over 8192 bytes are rejected before their text is read.
				if (Files.size(path) > 8192) throw new IllegalArgumentException("Catapult settings size");
				// Gson returns null for empty input, and requireNonNull turns that into a failure
				// rather than a null config.
				return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path), CatapultConfig.class)));
			} catch (Exception failure) {
				LoggerFactory.getLogger("ForestSiege").error("Catapults paused; original settings retained ({})", failure.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	/**
	 * The next get call for this server reads the file again.
	 */
	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
