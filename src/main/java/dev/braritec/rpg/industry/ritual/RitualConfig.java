/*
 * Holds the bounded ritual tuning values and loads them once per server from a JSON file in the
 * world folder, creating that file with the defaults when absent. Results, including failures, are
 * cached per server in a weak map until clear drops that server's entry, so the next get reads the
 * file again.
 */
package dev.braritec.rpg.industry.ritual;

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

public record RitualConfig(boolean enabled, int effort, int fuel, int lapis, int amethyst, int drawTicks,
		int contributionTicks, int interceptions, int cooldownTicks, int sessions) {
	public static final RitualConfig DEFAULT =
			new RitualConfig(true, 6, 2, 1, 1, 100, 120, 2, 1200, 8);
	private static final Map<MinecraftServer, Optional<RitualConfig>> CACHE = new WeakHashMap<>();

	/**
	 * Every field has an inclusive range, and DEFAULT sits within each one, e.g. effort 6 in 6 to
	 * 12 and sessions 8 in 1 to 8.
	 */
	public RitualConfig {
		if (effort < 6 || effort > 12 || fuel < 2 || fuel > 4 || lapis < 1 || lapis > 4 || amethyst < 1
				|| amethyst > 4 || drawTicks < 100 || drawTicks > 200 || contributionTicks < 80
				|| contributionTicks > 120 || interceptions < 1 || interceptions > 2 || cooldownTicks < 1200
				|| cooldownTicks > 2400 || sessions < 1 || sessions > 8) {
			throw new IllegalArgumentException("Ritual bounds");
		}
	}

	public static Optional<RitualConfig> get(final MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			final Path file = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-confluence-rituals.json");
			try {
				if (!Files.exists(file)) {
					Files.createDirectories(file.getParent());
					// CREATE_NEW fails if the file appeared after the existence check; that
					// exception then leads to an empty result.
					Files.writeString(file, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				if (Files.size(file) > 4096) {
					throw new IllegalArgumentException("Ritual settings size");
				}
				final JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
				// The key set must match exactly, so one missing or extra field rejects the whole
				// file.
				if (!json.keySet().equals(Set.of("enabled", "effort", "fuel", "lapis", "amethyst",
						"drawTicks", "contributionTicks", "interceptions", "cooldownTicks", "sessions"))
						|| !json.get("enabled").isJsonPrimitive() || !json.get("enabled").getAsJsonPrimitive().isBoolean()) {
					throw new IllegalArgumentException("Ritual fields");
				}
				for (final String key : json.keySet()) {
					// The raw JSON text is tested, so 7 passes while -1, 6.0 or a quoted "6" fail.
					if (!key.equals("enabled") && !json.get(key).toString().matches("[0-9]{1,4}")) {
						throw new IllegalArgumentException("Ritual integer");
					}
				}
				return Optional.of(new Gson().fromJson(json, RitualConfig.class));
			} catch (final Exception invalid) {
				LoggerFactory.getLogger("ForestRitual")
						.error("Confluence paused; original settings retained ({})", invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(final MinecraftServer s) {
		CACHE.remove(s);
	}
}
