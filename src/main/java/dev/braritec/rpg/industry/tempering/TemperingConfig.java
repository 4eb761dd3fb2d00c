/*
 * Loads the per-server tempering settings and caches them, so each server reads its settings file
 * at most once until clear is called. On the first get for a server, a missing file is written
 * with DEFAULT and DEFAULT is returned. An existing file is size-checked, then parsed. Any
 * failure, including the compact constructor's bounds check, is logged and cached as an empty
 * result, which callers treat as paused. Callers that also need the feature switched on filter the
 * result on enabled.
 */
package dev.braritec.rpg.industry.tempering;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

/**
 * Validated administrative settings; out-of-range values are rejected and
 * pause the feature instead of being applied.
 */
public record TemperingConfig(boolean enabled, int applyLevels, int removeLevels, int agileCadencePercent,
		double agileDamageCost, double firmKnockback, int firmCadencePenaltyPercent) {
	/**
	 * These values pass every bound in the constructor: 2 and 1 are within 1 to 8, 15 is within 5
	 * to 20, 1.5 is within 1.0 to 3.0, 0.8 is within 0.5 to 1.0, and 15 is within 5 to 25.
	 */
	public static final TemperingConfig DEFAULT = new TemperingConfig(true, 2, 1, 15, 1.5D, 0.8D, 15);
	/**
	 * Keys are weak, so a server's entry goes away once the server is otherwise unreachable; an
	 * empty Optional stays cached until clear.
	 */
	private static final Map<MinecraftServer, Optional<TemperingConfig>> CACHE = new WeakHashMap<>();

	public TemperingConfig {
		// The bounds are inclusive at both ends, so applyLevels of 1 or 8 is accepted and 0 or 9
		// is rejected.
		if (applyLevels < 1 || applyLevels > 8 || removeLevels < 1 || removeLevels > 8
				|| agileCadencePercent < 5 || agileCadencePercent > 20
				|| !range(agileDamageCost, 1.0D, 3.0D) || !range(firmKnockback, 0.5D, 1.0D)
				|| firmCadencePenaltyPercent < 5 || firmCadencePenaltyPercent > 25)
			throw new IllegalArgumentException("Tempering budget bounds");
	}

	/**
	 * The isFinite test rejects NaN and both infinities, which would otherwise get past the
	 * comparisons or sit outside any range.
	 */
	private static boolean range(double n, double low, double high) {
		return Double.isFinite(n) && n >= low && n <= high;
	}

	public static Optional<TemperingConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-tempering.json");
			try {
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(DEFAULT) + "\n",
							StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				// Files over 4096 bytes are rejected before they are read, and the exception falls
				// into the paused branch below.
				if (Files.size(path) > 4096L) throw new IllegalArgumentException("Tempering settings size");
				return Optional.of(Objects.requireNonNull(new Gson().fromJson(Files.readString(path),
						TemperingConfig.class)));
			} catch (Exception e) {
				LoggerFactory.getLogger("ForestTempering")
						.error("Tempering paused; original settings retained ({})", e.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	/**
	 * Dropping the entry makes the next get read the file again, which is also the only way to
	 * leave a cached paused state.
	 */
	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
