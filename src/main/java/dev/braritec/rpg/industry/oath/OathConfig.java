/*
 * Loads covenant settings for each server from the world's serverconfig folder and caches one
 * Optional per server in a weak map until clear is called. When the file is missing it is created
 * with the defaults. An existing file must be at most 4096 bytes, hold exactly the eleven known
 * keys, and have a boolean enabled and digit-only integers, before the compact constructor checks
 * the ranges. Any failure logs only the exception class and caches empty, leaving the file
 * untouched.
 */
package dev.braritec.rpg.industry.oath;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.account.Appearance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Bounded operator settings for covenants. */
public record OathConfig(
		boolean enabled, int learnPaper, int homeBread, int homeSeeds, int pathMaps,
		int pathWalkCm, int effort, int amethyst, int drawTicks, int durationTicks, int cooldownTicks) {
	/**
	 * Every default lies inside the constructor bounds (for example effort 6 and cooldownTicks
	 * 1200), so building DEFAULT cannot throw.
	 */
	public static final OathConfig DEFAULT = new OathConfig(
			true, 2, 3, 8, 1, 100_000, 6, 1, 40, 200, 1200);
	private static final Map<MinecraftServer, Optional<OathConfig>> CACHE = new WeakHashMap<>();

	/**
	 * All bounds are inclusive, for example drawTicks 40 to 100, durationTicks 100 to 400 and
	 * cooldownTicks 1200 to 2400, while enabled is not checked.
	 */
	public OathConfig {
		if (learnPaper < 1 || learnPaper > 8 || homeBread < 1 || homeBread > 16
				|| homeSeeds < 1 || homeSeeds > 64 || pathMaps < 1 || pathMaps > 4
				|| pathWalkCm < 10_000 || pathWalkCm > 1_000_000 || effort < 6
				|| effort > 12 || amethyst < 1 || amethyst > 4 || drawTicks < 40
				|| drawTicks > 100 || durationTicks < 100 || durationTicks > 400
				|| cooldownTicks < 1200 || cooldownTicks > 2400) {
			throw new IllegalArgumentException("Covenant limits");
		}
	}

	public static Optional<OathConfig> get(MinecraftServer server) {
		// A failure is cached as Optional.empty too, so a corrected file only takes effect after
		// clear removes this server's entry.
		return CACHE.computeIfAbsent(server, s -> {
			Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-covenants.json");
			try {
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					// CREATE_NEW throws if the file appeared after the exists check; that lands in
					// the catch and caches empty.
					Files.writeString(path, Appearance.JSON.toJson(DEFAULT) + "\n",
							StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				if (Files.size(path) > 4096) throw new IllegalArgumentException("Covenant settings size");
				JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
				// Comparing the whole key set rejects both missing and extra keys.
				if (!json.keySet().equals(Set.of(
						"enabled", "learnPaper", "homeBread", "homeSeeds", "pathMaps",
						"pathWalkCm", "effort", "amethyst", "drawTicks", "durationTicks", "cooldownTicks"))
						|| !json.get("enabled").isJsonPrimitive()
						|| !json.get("enabled").getAsJsonPrimitive().isBoolean())
					throw new IllegalArgumentException("Covenant fields");
				// The regex runs on each value's JSON text, so negatives, decimals, exponents and
				// quoted numbers fail, and seven digits keep every value below 10,000,000, inside
				// int range.
				for (String key : json.keySet()) if (!key.equals("enabled")
						&& !json.get(key).toString().matches("[0-9]{1,7}"))
					throw new IllegalArgumentException("Covenant integer");
				return Optional.of(new Gson()
						.fromJson(json, OathConfig.class));
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestCovenants").error(
						"Covenants paused; original settings and player data retained ({})",
						invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
