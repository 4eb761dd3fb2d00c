/*
 * Loads freight settings from a JSON file once per server and caches the outcome, failures
 * included, until clear is called. A missing file is created holding the defaults. A file that is
 * too large, cannot be parsed or is out of bounds gives an empty Optional and logs an error.
 */
package dev.braritec.rpg.industry.rail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public record FreightConfig(boolean enabled, int defaultBatch, int defaultReserve, int defaultGoal,
		int partialLoadTicks, double couplingGap) {
	public static final FreightConfig DEFAULT = new FreightConfig(true, 32, 8, 64, 200, 4.0D);
	private static final Map<MinecraftServer, Optional<FreightConfig>> CACHE = new WeakHashMap<>();

	public FreightConfig(boolean enabled, int batch, int reserve, int goal, int ticks) {
		this(enabled, batch, reserve, goal, ticks, 4.0D);
	}

	/**
	 * A batch of 65 or a coupling gap of 1.5 throws, as does a NaN or infinite gap.
	 */
	public FreightConfig {
		if (!Double.isFinite(couplingGap) || couplingGap < 2.0D || couplingGap > 8.0D)
			throw new IllegalArgumentException("Freight stock bounds");
		if (defaultBatch < 1 || defaultBatch > 64 || defaultReserve < 0 || defaultReserve > 64
				|| defaultGoal < 1 || defaultGoal > 320 || partialLoadTicks < 40 || partialLoadTicks > 2400)
			throw new IllegalArgumentException("Freight stock bounds");
	}

	public static Optional<FreightConfig> get(MinecraftServer server) {
		// The weak keys let an entry go once the server is no longer referenced, and a cached
		// empty Optional keeps a bad file from being read again before clear.
		return CACHE.computeIfAbsent(server, s -> {
			try {
				var path = s.getFile("config/forest-rail-freight.json");
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					// CREATE_NEW fails instead of overwriting when the file already exists, and
					// that failure goes to the catch.
					Files.writeString(path, new Gson().toJson(DEFAULT) + "\n", StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				// Files over 8192 bytes are rejected before being read.
				if (Files.size(path) > 8_192) {
					throw new IllegalArgumentException("Freight configuration bound");
				}
				JsonObject json = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
				// Older files predate the coupling gap setting.
				if (!json.has("couplingGap"))
					json.addProperty("couplingGap", DEFAULT.couplingGap());
				return Optional.of(Objects.requireNonNull(new Gson().fromJson(json, FreightConfig.class)));
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestFreight")
						.error("Freight paused; invalid original configuration retained ({})",
								invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) {
		CACHE.remove(server);
	}
}
