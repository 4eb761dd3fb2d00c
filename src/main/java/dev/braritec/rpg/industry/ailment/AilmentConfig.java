/*
 * Loads, validates and caches per-server ailment settings from a JSON file under the world's
 * serverconfig folder, writing the defaults there the first time. Any failure is also cached, as
 * an empty result, so callers treat the feature as paused until clear drops the entry. Tick values
 * are bounded by the canonical constructor.
 */
package dev.braritec.rpg.industry.ailment;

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

public record AilmentConfig(boolean enabled, int sulfurTicks, int resonanceTicks,
		int respiteTicks, int careTicks) {
	/**
	 * The default durations sit inside the constructor's bounds: 1800 and 1200 ticks of symptoms,
	 * 2400 ticks of respite, and 80 ticks of care.
	 */
	public static final AilmentConfig DEFAULT = new AilmentConfig(true, 1_800, 1_200, 2_400, 80);
	/**
	 * Weak keys let a stopped server be collected. An empty value records a failed load, so the
	 * file is not read again until clear.
	 */
	private static final Map<MinecraftServer, Optional<AilmentConfig>> CACHE = new WeakHashMap<>();

	public AilmentConfig {
		// All values are in ticks. For example, careTicks must lie between 40 and 200, which is 2
		// to 10 seconds at 20 ticks per second.
		if (sulfurTicks < 200 || sulfurTicks > 3_600 || resonanceTicks < 200 || resonanceTicks > 3_600
				|| respiteTicks < 1_200 || respiteTicks > 12_000 || careTicks < 40 || careTicks > 200) {
			throw new IllegalArgumentException("Ailment duration bounds");
		}
	}

	public static Optional<AilmentConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-ailments.json");
			try {
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					// CREATE_NEW throws if the file appeared after the exists check. That path
					// ends in the catch block rather than overwriting the file.
					Files.writeString(path, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				if (Files.size(path) > 4_096) throw new IllegalArgumentException("Ailment configuration size");
				JsonObject data = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
				// The key set must match exactly, so a missing or extra field rejects the whole
				// file.
				if (!data.keySet().equals(Set.of("enabled", "sulfurTicks", "resonanceTicks",
						"respiteTicks", "careTicks")) || !data.get("enabled").isJsonPrimitive()
						|| !data.get("enabled").getAsJsonPrimitive().isBoolean()) {
					throw new IllegalArgumentException("Ailment fields");
				}
				// Each number is checked through its JSON text: 1800 passes, but "1800" in quotes,
				// 1800.0 and -5 all fail.
				for (String key : data.keySet()) if (!key.equals("enabled")
						&& !data.get(key).toString().matches("[0-9]{1,5}")) {
					throw new IllegalArgumentException("Ailment integer");
				}
				return Optional.of(new Gson().fromJson(data, AilmentConfig.class));
			} catch (Exception failure) {
				LoggerFactory.getLogger("ForestAilments").error(
						"New ailments paused; settings retained ({})", failure.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	/**
	 * The next get call reads or recreates the file.
	 */
	public static void clear(MinecraftServer server) {
		CACHE.remove(server);
	}
}
