/*
 * Loads the countermagic settings from a JSON file in the world's serverconfig folder and caches
 * the result per server. Each `get` reuses the cached value for up to 100 server ticks, then
 * rereads the file, writing the defaults first if it is missing. A file that is oversized, has
 * missing or extra keys, has wrongly typed values or has out-of-range values yields an empty
 * result, which callers see as countermagic being paused. `clear` drops the cache entry so the
 * next call rereads the file.
 */
package dev.braritec.rpg.industry.spell;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Externally editable but strictly revalidated countermagic settings. */
public record CountermagicConfig(
	boolean enabled,
	int draw,
	int cooldown,
	int amethyst,
	int stones,
	int range
) {
	public static final CountermagicConfig DEFAULT = new CountermagicConfig(true, 16, 240, 1, 1, 10);
	/**
	 * Pairs the tick the file was read at with its outcome; an empty value is cached too, so a bad
	 * file is not reread every tick.
	 */
	private record Cached(long at, Optional<CountermagicConfig> value) {}
	/**
	 * Weak keys let a stopped server's entry be collected without calling clear.
	 */
	private static final Map<MinecraftServer, Cached> CACHE = new WeakHashMap<>();

	/**
	 * Every instance, including one built from the file, must fall in these ranges; DEFAULT passes
	 * them.
	 */
	public CountermagicConfig {
		if (draw < 8 || draw > 80
			|| cooldown < 120 || cooldown > 2_400
			|| amethyst < 1 || amethyst > 16
			|| stones < 1 || stones > 8
			|| range < 3 || range > 16) {
			throw new IllegalArgumentException("Countermagic settings out of bounds");
		}
	}

	public static Optional<CountermagicConfig> get(MinecraftServer server) {
		Cached old = CACHE.get(server);
		long now = server.getTickCount();
		// Example: read at tick 1000, calls through tick 1099 reuse it and tick 1100 rereads.
		if (old != null && now - old.at() < 100L) return old.value();
		Path path = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-countermagic.json");
		Optional<CountermagicConfig> parsed;
		try {
			Files.createDirectories(path.getParent());
			if (!Files.exists(path)) Files.writeString(path, new GsonBuilder().setPrettyPrinting()
				.create().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
			if (Files.size(path) > 8_192) throw new IllegalArgumentException("Countermagic file too large");
			JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
			// Requiring exactly six keys rejects unknown extra keys as well as missing ones.
			if (json.size() != 6 || !json.has("enabled") || !json.has("draw") || !json.has("cooldown")
				|| !json.has("amethyst") || !json.has("stones") || !json.has("range")) {
				throw new IllegalArgumentException("Countermagic settings fields");
			}
			if (!json.get("enabled").isJsonPrimitive() || !json.get("enabled").getAsJsonPrimitive().isBoolean()) {
				throw new IllegalArgumentException("Countermagic enabled flag");
			}
			for (String field : List.of("draw", "cooldown", "amethyst", "stones", "range")) {
				JsonElement value = json.get(field);
				// The digit pattern admits only unsigned whole numbers of one to five digits, so
				// text like -3 or 1.5 fails here instead of being truncated by getAsInt.
				if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
					|| !value.getAsString().matches("[0-9]{1,5}")) {
					throw new IllegalArgumentException("Countermagic integer setting");
				}
			}
			// Values such as 99999 pass the pattern but are rejected by the constructor's range
			// check, which also lands in the catch.
			parsed = Optional.of(new CountermagicConfig(json.get("enabled").getAsBoolean(),
				json.get("draw").getAsInt(), json.get("cooldown").getAsInt(), json.get("amethyst").getAsInt(),
				json.get("stones").getAsInt(), json.get("range").getAsInt()));
		} catch (Exception ignored) {
			parsed = Optional.empty();
			// Warns only on the first load or when a valid setting turns invalid, so a file that
			// stays broken is not logged again on every 100-tick reread.
			if (old == null || old.value().isPresent()) {
				LoggerFactory.getLogger("ForestCountermagic").warn(
					"Countermagic paused: invalid or unreadable settings; original retained ({})",
					ignored.getClass().getSimpleName());
			}
		}
		CACHE.put(server, new Cached(now, parsed));
		return parsed;
	}

	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
