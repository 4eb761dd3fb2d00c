/*
 * Holds the carmine-seal settings as a range-checked record, loaded from a JSON file in the
 * world's serverconfig folder and cached once per server. A missing file is created with DEFAULT.
 * An oversized, unparseable or out-of-range file yields an empty Optional, which Hemomancy and
 * HemomancyHelp treat as paused.
 */
package dev.braritec.rpg.industry.spell;

import com.google.gson.Gson;

import dev.braritec.rpg.account.Appearance;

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

public record HemomancyConfig(boolean enabled, int health, int healthFloor, int stones, int credits, int duration,
		int cooldown, int draw) {
	public static final HemomancyConfig DEFAULT =
			new HemomancyConfig(true, 4, 10, 1, 8, 240, 600, 20);

	public HemomancyConfig {
		// All values must fall in fixed ranges, and cooldown must be at least duration plus 200;
		// e.g. a duration of 240 needs a cooldown of 440 or more, and DEFAULT uses 600.
		if (health < 3 || health > 6 || healthFloor < 10 || healthFloor > 20 || stones < 1 || stones > 4
				|| credits < 1 || credits > 8 || duration < 80 || duration > 240 || cooldown < duration + 200
				|| cooldown > 2_400 || draw < 20 || draw > 60) throw new IllegalArgumentException("Carmine seal limits");
	}

	private static final Map<MinecraftServer, Optional<HemomancyConfig>> CACHE = new WeakHashMap<>();

	// Loaded once per server; an unreadable file disables the feature until cleared
	public static Optional<HemomancyConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, loaded -> {
			Path file = loaded.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-hemomancy.json");
			try {
				HemomancyConfig value;
				// CREATE_NEW makes the write throw if the file appears meanwhile, which pauses the
				// feature instead of overwriting the file.
				if (!Files.exists(file)) {
					Files.createDirectories(file.getParent());
					Files.writeString(file, Appearance.JSON.toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
					value = DEFAULT;
				} else {
					// Files over 4_096 bytes are refused before reading, and a JSON null result
					// also fails through requireNonNull.
					if (Files.size(file) > 4_096) throw new IllegalArgumentException("Carmine seal settings size");
					value = Objects.requireNonNull(
							new Gson().fromJson(Files.readString(file), HemomancyConfig.class));
				}
				return Optional.of(value);
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestCarmineSeal").error(
						"Carmine seal paused; original settings retained ({})",
						invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) {
		CACHE.remove(server);
	}
}
