/*
 * Loads the expedition limits from a JSON file under the world's serverconfig folder, writing the
 * defaults when the file is absent, and caches the outcome per server. Every constructed record
 * passes the range checks in the compact constructor. A failed read is cached as an empty result
 * until clear is called, so callers fall back to DEFAULT and the file is not retried on every
 * request.
 */
package dev.braritec.rpg.industry.spirit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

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

public record SpiritConfig(boolean enabled, int buildWrites, int partyLimit,
		int activeTicks, int cooldownTicks, int baseXp, int riskXp,
		int entryChorus, int entryBlaze, int pulseTicks, float pulseDamage) {
	public static final SpiritConfig DEFAULT = new SpiritConfig(true, 96, 4,
			24_000, 12_000, 160, 60, 1, 1, 100, 1.5F);
	private static final Map<MinecraftServer, Optional<SpiritConfig>> CACHE =
			new WeakHashMap<>();
	/**
	 * Each field has a closed range, for example buildWrites 16..128 and partyLimit 1..4.
	 * pulseTicks must also be whole seconds, so 100 passes and 90 fails. pulseDamage rejects NaN
	 * and infinities before the range test.
	 */
	public SpiritConfig {
		if (buildWrites < 16 || buildWrites > 128
				|| partyLimit < 1 || partyLimit > 4
				|| activeTicks < 2_400 || activeTicks > 36_000
				|| cooldownTicks < 1_200 || cooldownTicks > 72_000
				|| baseXp < 0 || baseXp > 400
				|| riskXp < 0 || riskXp > 120
				|| entryChorus < 1 || entryChorus > 4
				|| entryBlaze < 1 || entryBlaze > 4
				|| pulseTicks < 60 || pulseTicks > 200 || pulseTicks % 20 != 0
				|| !Float.isFinite(pulseDamage) || pulseDamage < 0.5F
				|| pulseDamage > 3F) throw new IllegalArgumentException(
						"Spirit expedition limits");
	}
	public static Optional<SpiritConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, ignored -> {
			Path path = server.getWorldPath(LevelResource.ROOT)
					.resolve("serverconfig/forest-spirit-halls.json");
			try {
				// CREATE_NEW fails if another writer created the file in the meantime; that
				// failure lands in the catch and caches an empty result.
				if (!Files.exists(path)) {
					Files.createDirectories(path.getParent());
					Files.writeString(path,
							new GsonBuilder().setPrettyPrinting().create()
									.toJson(DEFAULT) + "\n",
							StandardOpenOption.CREATE_NEW);
					return Optional.of(DEFAULT);
				}
				// Files over 4096 bytes are refused before they are read.
				if (Files.size(path) > 4096L)
					throw new IllegalArgumentException("Spirit settings size");
				// Gson returns null for empty input; requireNonNull turns that into a failure
				// instead of caching a null config.
				return Optional.of(Objects.requireNonNull(new Gson().fromJson(
						Files.readString(path), SpiritConfig.class)));
			} catch (Exception bad) {
				// Only the exception's simple class name is logged, not its message.
				LoggerFactory.getLogger("ForestSpirit")
						.error("New spirit admissions paused; original settings retained ({})",
								bad.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}
	public static void clear(MinecraftServer server) {CACHE.remove(server);}
}
