/*
 * Loads lockpicking settings once per server from a JSON file in the world's serverconfig folder
 * and caches the result. A missing file is created with the defaults. An oversized or malformed
 * file, or any I/O error, logs only the exception type and caches an empty Optional, which callers
 * treat as paused until clear forces a reread.
 */
package dev.braritec.rpg.industry.locks;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public record LockConfig(boolean enabled, int workTicks, int wear, int sessions, int archaeologyXp) {
	/**
	 * 80 ticks of work, 4 durability per pick, 16 concurrent jobs, 8 XP.
	 */
	public static final LockConfig DEFAULT = new LockConfig(true, 80, 4, 16, 8);
	private static final Map<MinecraftServer, Optional<LockConfig>> CACHE = new WeakHashMap<>();
	public LockConfig {
		// At 20 ticks per second, workTicks allows 3 to 10 seconds of work.
		if (workTicks < 60 || workTicks > 200 || wear < 2 || wear > 8 || sessions < 1 || sessions > 16 || archaeologyXp < 0 || archaeologyXp > 16)
			throw new IllegalArgumentException("Adventure lock bounds");
	}
	public static Optional<LockConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			var path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-adventure-locks.json");
			try {
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					// CREATE_NEW fails if the file appeared meanwhile, which lands in the catch
					// and pauses lockpicking.
					Files.writeString(path, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				if (Files.size(path) > 4_096) throw new IllegalArgumentException("Adventure lock settings size");
				var data = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
				// Exactly these five keys must be present, and enabled must be a JSON boolean.
				if (!data.keySet().equals(Set.of("enabled", "workTicks", "wear", "sessions", "archaeologyXp"))
						|| !data.get("enabled").isJsonPrimitive() || !data.get("enabled").getAsJsonPrimitive().isBoolean())
					throw new IllegalArgumentException("Adventure lock fields");
				// A number's JSON text must be one to three digits, which rejects negatives,
				// decimals such as 80.0, exponents and quoted strings.
				for (var key : data.keySet()) if (!key.equals("enabled") && !data.get(key).toString().matches("[0-9]{1,3}"))
					throw new IllegalArgumentException("Adventure lock integer");
				return Optional.of(new Gson().fromJson(data, LockConfig.class));
			} catch (Exception failure) {
				LoggerFactory.getLogger("ForestAdventureLocks").error("Lockpicking paused; settings retained ({})", failure.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}
	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
