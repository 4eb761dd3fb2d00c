/*
 * Loads, validates and caches one local-weather settings record per server from a JSON file in the
 * world's serverconfig folder. When the file is missing, get writes the defaults and uses them.
 * Otherwise it rejects an oversized file, a wrong key set or non-integer values before Gson builds
 * the record, and the compact constructor then checks every range. Any failure is logged and
 * cached as an empty Optional, so the file is not read again until clear drops that server's
 * entry.
 */
package dev.braritec.rpg.industry.weather;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

public record WeatherConfig(
		boolean enabled,
		int effort,
		int amethyst,
		int snowballs,
		int drawTicks,
		int durationTicks,
		int cooldownTicks,
		int radius,
		int maxFields,
		int targets,
		int soil
) {
	/**
	 * Every value sits at or inside the constructor's bounds (effort 6 is its minimum, maxFields
	 * 16 its maximum), so building this constant never throws.
	 */
	public static final WeatherConfig DEFAULT = new WeatherConfig(true, 6, 2, 2, 40, 200, 1_200, 3, 16, 6, 8);
	/**
	 * Weak keys let a stopped server's entry be collected. A failed load is cached too, as an
	 * empty Optional.
	 */
	private static final Map<MinecraftServer, Optional<WeatherConfig>> CACHE = new WeakHashMap<>();

	public WeatherConfig {
		if (effort < 6 || effort > 12 || amethyst < 1 || amethyst > 4 || snowballs < 2 || snowballs > 4
				|| drawTicks < 40 || drawTicks > 100 || durationTicks < 100 || durationTicks > 200
				|| cooldownTicks < 800 || cooldownTicks > 2_400 || radius < 1 || radius > 3
				|| maxFields < 1 || maxFields > 16 || targets < 1 || targets > 6 || soil < 0 || soil > 8) {
			throw new IllegalArgumentException("Local weather bounds");
		}
	}

	public static Optional<WeatherConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, instance -> {
			Path file = instance.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-local-weather.json");
			try {
				if (!Files.exists(file)) {
					Files.createDirectories(file.getParent());
					Files.writeString(file, new Gson().toJson(DEFAULT) + '\n', StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				// Range errors thrown while the record is built later in this block reach the same
				// catch as I/O and parse failures.
				if (Files.size(file) > 4_096) throw new IllegalArgumentException("Local weather settings size");
				JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				if (!json.keySet().equals(Set.of(
						"enabled", "effort", "amethyst", "snowballs", "drawTicks",
						"durationTicks", "cooldownTicks", "radius", "maxFields", "targets", "soil"
				)) || !json.get("enabled").isJsonPrimitive() || !json.get("enabled").getAsJsonPrimitive().isBoolean()) {
					throw new IllegalArgumentException("Local weather settings fields");
				}
				for (String key : json.keySet()) {
					// toString yields the raw JSON literal, so 12 passes but -1, 1.5, "6" or 12345
					// fail; at most four digits always fits an int before the range checks.
					if (!key.equals("enabled") && !json.get(key).toString().matches("[0-9]{1,4}")) {
						throw new IllegalArgumentException("Local weather integer");
					}
				}
				return Optional.of(new Gson().fromJson(json, WeatherConfig.class));
			} catch (Exception exception) {
				// Only the exception's class name is logged; the caller gets an empty Optional.
				LoggerFactory.getLogger("ForestWeather").error(
						"Local weather paused; original settings retained ({})", exception.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	/**
	 * The next get reloads the file, picking up any edits.
	 */
	public static void clear(MinecraftServer server) {
		CACHE.remove(server);
	}
}
