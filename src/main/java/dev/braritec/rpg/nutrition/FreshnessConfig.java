/*
 * Holds one server's freshness settings, read from serverconfig/forest-freshness.json under the
 * world folder and range-checked in the compact constructor. get writes DEFAULT to the file when
 * it is missing, otherwise parses it. It caches the result or, on any failure, an empty Optional
 * that pauses the feature until clear runs.
 */
package dev.braritec.rpg.nutrition;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Cached JSON settings. Defaults are applied only when missing. */
public record FreshnessConfig(
		boolean enabled,
		int lifetimeTicks,
		int batchTicks,
		int coldDivisor,
		int provisionUnits,
		int intervalTicks,
		int barrelsPerStep,
		int maximumBarrels
) {
	public static final FreshnessConfig DEFAULT = new FreshnessConfig(
			true, 48000, 1200, 4, 4, 200, 16, 256);
	private static final Map<MinecraftServer, Optional<FreshnessConfig>> CACHE = new WeakHashMap<>();

	public FreshnessConfig {
		// lifetimeTicks must be a whole multiple of batchTicks: 48000 with 1200 gives 40 batches
		// and passes, while 48000 with 1400 is rejected.
		if (lifetimeTicks < 12000 || lifetimeTicks > 192000
				|| batchTicks < 200 || batchTicks > 2400 || lifetimeTicks % batchTicks != 0
				|| coldDivisor < 2 || coldDivisor > 4
				|| provisionUnits < 1 || provisionUnits > 4
				|| intervalTicks < 20 || intervalTicks > 200
				|| barrelsPerStep < 1 || barrelsPerStep > 32
				|| maximumBarrels < 16 || maximumBarrels > 512) {
			throw new IllegalArgumentException("Freshness limits");
		}
	}

	public static Optional<FreshnessConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, srv -> {
			Path file = srv.getWorldPath(LevelResource.ROOT)
					.resolve("serverconfig/forest-freshness.json");
			try {
				if (!Files.exists(file)) {
					Files.createDirectories(file.getParent());
					// CREATE_NEW fails if the file appeared after the existence check, and that
					// failure pauses the feature like any other.
					Files.writeString(file, new Gson().toJson(DEFAULT) + "\n",
							StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				if (Files.size(file) > 4096) throw new IllegalArgumentException("Freshness settings size");
				// Files over 4096 bytes are refused, and requireNonNull turns empty JSON, which
				// Gson parses to null, into an exception.
				return Optional.of(Objects.requireNonNull(
						new Gson().fromJson(Files.readString(file), FreshnessConfig.class)));
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestFreshness").error(
						"Optional freshness paused; original settings retained ({})",
						invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
