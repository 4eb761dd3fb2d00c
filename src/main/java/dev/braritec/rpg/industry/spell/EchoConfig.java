/*
 * Loads the Echo Decoy limits from a JSON file in the world's serverconfig folder once per server
 * and keeps the outcome until `clear` is called. A missing file is written with the defaults,
 * which are returned without rereading it. Any failure is cached as empty, which pauses the
 * feature until the cache is cleared.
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

/** Externally editable, strictly validated Echo Decoy limits. */
public record EchoConfig(
	boolean enabled,
	int draw,
	int duration,
	int cooldown,
	int radius,
	int participants,
	int perWorld,
	int perServer,
	int amethyst,
	int stones,
	int mobRest
) {
	public static final EchoConfig DEFAULT =
		new EchoConfig(true, 16, 240, 600, 10, 4, 16, 32, 2, 1, 400);
	private static final Map<MinecraftServer, Optional<EchoConfig>> CACHE = new WeakHashMap<>();

	public EchoConfig {
		// Some limits depend on others: cooldown must be at least duration plus 200, so the
		// default duration of 240 needs at least 440; perServer must not be below perWorld and
		// mobRest must not be below duration.
		if (draw < 14 || draw > 60 || duration < 40 || duration > 400
			|| cooldown < duration + 200 || cooldown > 2_400
			|| radius < 4 || radius > 12
			|| participants < 1 || participants > 4
			|| perWorld < 1 || perWorld > 32
			|| perServer < perWorld || perServer > 64
			|| amethyst < 1 || amethyst > 4
			|| stones < 1 || stones > 4
			|| mobRest < duration || mobRest > 1_200) {
			throw new IllegalArgumentException("Echo limits");
		}
	}

	public static Optional<EchoConfig> get(MinecraftServer server) {
		// The result, empty included, stays cached for the server's lifetime; edits to the file
		// take effect only after clear.
		return CACHE.computeIfAbsent(server, key -> {
			Path path = key.getWorldPath(LevelResource.ROOT)
				.resolve("serverconfig/forest-echo-decoy.json");
			try {
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					Files.writeString(path, Appearance.JSON.toJson(DEFAULT) + "\n",
						StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				if (Files.size(path) > 4_096L) throw new IllegalArgumentException("Echo settings size");
				// Gson returns null for empty content, so requireNonNull turns an empty file into
				// an exception and an empty result.
				return Optional.of(Objects.requireNonNull(new Gson().fromJson(
					Files.readString(path), EchoConfig.class)));
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestEchoDecoy").error(
					"Echo decoy paused; original settings retained ({})",
					invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
