/*
 * Holds the bone guardian settings as a range-checked record, loaded from a JSON file in the
 * world's serverconfig folder and cached once per server. A missing file is written with DEFAULT.
 * Any read, size, parse or range failure caches an empty Optional, which leaves the feature paused
 * until clear removes the entry and the next get reads again.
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

public record NecromancyConfig(boolean enabled, int bones, int stones, int duration, int cooldown, int draw,
		int health, int perWorld, int perServer) {
	public static final NecromancyConfig DEFAULT =
			new NecromancyConfig(true, 6, 1, 400, 800, 24, 12, 4, 16);

	public NecromancyConfig {
		// Besides the fixed ranges, cooldown must be at least duration plus 200 and perServer must
		// lie between perWorld and 32; e.g. DEFAULT's duration of 400 needs a cooldown of 600 or
		// more, and it uses 800.
		if (bones < 4 || bones > 16 || stones < 1 || stones > 4 || duration < 100 || duration > 400
				|| cooldown < duration + 200 || cooldown > 2_400 || draw < 24 || draw > 60
				|| health < 6 || health > 12 || perWorld < 1 || perWorld > 8 || perServer < perWorld
				|| perServer > 32) throw new IllegalArgumentException("Bone guardian limits");
	}

	private static final Map<MinecraftServer, Optional<NecromancyConfig>> CACHE = new WeakHashMap<>();

	// Loaded once per server; an unreadable file disables the feature until cleared
	public static Optional<NecromancyConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, loaded -> {
			Path file = loaded.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-necromancy.json");
			try {
				NecromancyConfig value;
				// CREATE_NEW makes the write throw if the file appears meanwhile, which pauses the
				// feature instead of overwriting the file.
				if (!Files.exists(file)) {
					Files.createDirectories(file.getParent());
					Files.writeString(file, Appearance.JSON.toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
					value = DEFAULT;
				} else {
					// Files over 4_096 bytes are refused before reading, and a JSON null result
					// also fails through requireNonNull.
					if (Files.size(file) > 4_096) throw new IllegalArgumentException("Bone guardian settings size");
					value = Objects.requireNonNull(
							new Gson().fromJson(Files.readString(file), NecromancyConfig.class));
				}
				return Optional.of(value);
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestBoneGuardian").error(
						"Bone guardian paused; original settings retained ({})",
						invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	/**
	 * Dropping the entry makes the next get read the file again, after a failure or a change.
	 */
	public static void clear(MinecraftServer server) {
		CACHE.remove(server);
	}
}
