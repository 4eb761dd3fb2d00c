/*
 * Keeps a per-world freshness clock as overworld saved data: a random UUID origin and a ceiling
 * holding the highest game time seen. get checks any existing file before the overworld data
 * storage loads it, and caches the outcome per server, failure included, until clear is called.
 * now advances the ceiling and marks the data dirty so the new value gets saved.
 */
package dev.braritec.rpg.nutrition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

/** Overworld saved data. */
public final class FreshnessClock extends SavedData {
	/**
	 * schema is always written as 1 and any other value is rejected on read; a missing ceiling
	 * reads as 0.
	 */
	private static final Codec<FreshnessClock> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.fieldOf("schema").forGetter(ignored -> 1),
			Codec.STRING.fieldOf("origin").forGetter(clock -> clock.origin),
			Codec.LONG.optionalFieldOf("ceiling", 0L).forGetter(clock -> clock.ceiling)
	).apply(instance, (schema, origin, ceiling) -> {
		if (schema != 1) throw new IllegalArgumentException("Freshness schema");
		return new FreshnessClock(origin, ceiling);
	}));
	private static final SavedDataType<FreshnessClock> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("braritec_rpg", "freshness"),
			FreshnessClock::new, CODEC, DataFixTypes.LEVEL);
	private static final Map<MinecraftServer, Optional<FreshnessClock>> CACHE = new WeakHashMap<>();
	public final String origin;
	private long ceiling;

	/**
	 * Serves as the factory when no saved data exists; a new origin means marks made under any
	 * other origin no longer count as fresh.
	 */
	public FreshnessClock() { this(UUID.randomUUID().toString(), 0); setDirty(); }

	private FreshnessClock(String origin, long ceiling) {
		// fromString throws on a malformed origin, and the upper bound keeps ceiling + 768000
		// within long range.
		UUID.fromString(origin);
		if (ceiling < 0 || ceiling > Long.MAX_VALUE - 768000) throw new IllegalArgumentException("Freshness clock");
		this.origin = origin;
		this.ceiling = ceiling;
	}

	public static Optional<FreshnessClock> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, srv -> {
			try {
				Path path = DimensionType.getStorageFolder(Level.OVERWORLD, srv.getWorldPath(LevelResource.ROOT))
						.resolve("data/braritec_rpg/freshness.dat");
				if (Files.exists(path)) {
					// A non-regular, oversized or unparsable file throws here, so the empty result
					// is cached and the data storage never loads it; the NBT read is further
					// capped at 65536 bytes.
					if (!Files.isRegularFile(path) || Files.size(path) > 16 * 1024)
						throw new IllegalArgumentException("Freshness state size");
					CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.create(65536));
					CODEC.parse(NbtOps.INSTANCE, root.getCompoundOrEmpty("data")).getOrThrow();
				}
				return Optional.of(srv.overworld().getDataStorage().computeIfAbsent(TYPE));
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestFreshness").error(
						"Freshness clock paused; original state retained ({})", invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) { CACHE.remove(server); }

	public long now(MinecraftServer server) {
		// The ceiling never moves back: with ceiling 10000 and game time 9000, now stays 10000,
		// and a negative game time clamps to 0.
		long current = Math.clamp(server.overworld().getGameTime(), 0, Long.MAX_VALUE - 768000);
		if (current > ceiling) {
			ceiling = current;
			setDirty();
		}
		return ceiling;
	}
}
