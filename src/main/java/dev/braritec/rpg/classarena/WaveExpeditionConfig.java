/*
 * Holds the numeric limits for wave expeditions as an immutable record and rejects any value
 * outside fixed ranges when it is built. get loads one instance per server from a JSON file in the
 * server's config folder. If the file is absent, get writes the defaults there first. It caches
 * the result in a weak map, so an entry for a discarded server can be collected, and clear drops
 * the cached value so the next get rereads the file.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

public record WaveExpeditionConfig(int blazePerLevel, int chorusPerRisk, int maxRisks,
		int practicePerDay, int bonusPerRiskPercent, int tacticIntervalTicks, int targetsPerPulse, int anchorHealth) {
	public static final WaveExpeditionConfig DEFAULT =
			new WaveExpeditionConfig(2, 2, 3, 3, 5, 160, 4, 6);
	private static final Map<MinecraftServer, WaveExpeditionConfig> CACHE = new WeakHashMap<>();

	/**
	 * Seven-argument form for callers without anchorHealth; it supplies 6, the same value DEFAULT
	 * uses.
	 */
	public WaveExpeditionConfig(int blaze, int chorus, int risks, int practice,
			int bonus, int interval, int targets) {
		this(blaze, chorus, risks, practice, bonus, interval, targets, 6);
	}

	public WaveExpeditionConfig {
		// All bounds are inclusive, so maxRisks 3 or tacticIntervalTicks 80 pass while 4 or 79
		// throw.
		if (blazePerLevel < 1 || blazePerLevel > 8 || chorusPerRisk < 1 || chorusPerRisk > 16
				|| maxRisks < 0 || maxRisks > 3 || practicePerDay < 0 || practicePerDay > 8
				|| bonusPerRiskPercent < 0 || bonusPerRiskPercent > 5
				|| tacticIntervalTicks < 80 || tacticIntervalTicks > 600
				|| targetsPerPulse < 1 || targetsPerPulse > 4
				|| anchorHealth < 2 || anchorHealth > 20) {
			throw new IllegalArgumentException("Invalid wave expedition limits");
		}
	}

	public static WaveExpeditionConfig get(MinecraftServer s) {
		return CACHE.computeIfAbsent(s, server -> {
			Path path = server.getFile("config/forest-wave-expeditions.json");
			Gson gson = new Gson();
			try {
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					Files.writeString(path, gson.toJson(DEFAULT) + "\n");
					return DEFAULT;
				}
				// Files over 8 KiB are refused before their contents are read or parsed.
				if (Files.size(path) > 8192) {
					throw new IllegalArgumentException("Wave config too large");
				}
				var settings = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
				// Older config files predate anchorHealth; fill in the default.
				if (!settings.has("anchorHealth")) {
					settings.addProperty("anchorHealth", 6);
				}
				// A value outside the record's ranges throws IllegalArgumentException here, which
				// is not caught, so get fails instead of caching it.
				return Objects.requireNonNull(gson.fromJson(settings, WaveExpeditionConfig.class));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot load wave expedition config", e);
			}
		});
	}

	public static void clear(MinecraftServer server) {
		CACHE.remove(server);
	}
}
