/*
 * Stores one `OriginRecord` per player UUID as server saved data. The insertion-ordered map keeps
 * the saved list order stable. Records enter only through `choose` at stage 0 and advance only
 * through `replace`, which accepts a single checked step against the exact stored instance, so
 * concurrent changes fail instead of overwriting each other. `snapshot` and `restore` let
 * `EconomicAttachments` capture and reinstate the whole state under the name `origins`.
 */
package dev.braritec.rpg.industry.origin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Saved origin records of all players, one per player. */
public final class OriginState extends SavedData {
	/**
	 * Decoding fails unless `schema` is exactly 1 and the list holds at most 32_768 records.
	 * Duplicate players are rejected by the list constructor.
	 */
	public static final Codec<OriginState> CODEC = RecordCodecBuilder.create(instance -> instance
			.group(Codec.intRange(1, 1).fieldOf("schema").forGetter(ignored -> 1),
					OriginRecord.CODEC.listOf(0, 32_768).fieldOf("players")
							.forGetter(value -> List.copyOf(value.players.values())))
			.apply(instance, (schema, players) -> new OriginState(players)));
	public static final Identifier ID = Identifier.parse("braritec_rpg:origins");
	private static final SavedDataType<OriginState> TYPE = new SavedDataType<>(ID, OriginState::new, CODEC, null);

	private final Map<UUID, OriginRecord> players = new LinkedHashMap<>();
	/**
	 * Makes `register` idempotent, so the attachment is registered at most once.
	 */
	private static boolean registered;

	public OriginState() {
	}

	private OriginState(List<OriginRecord> records) {
		for (OriginRecord record : records) {
			// A repeated player UUID throws instead of keeping one of the two records.
			if (this.players.putIfAbsent(record.player(), record) != null) {
				throw new IllegalArgumentException("Duplicate personal origin");
			}
		}
	}

	/**
	 * When storage has no loaded state but a data file for `ID` already exists, this throws
	 * instead of creating an empty state in its place. It also throws if the file path cannot be
	 * resolved through reflection.
	 */
	public static OriginState get(MinecraftServer server) {
		SavedDataStorage storage = server.getDataStorage();
		OriginState loaded = storage.get(TYPE);
		if (loaded != null) return loaded;
		try {
			Method getDataFile = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
			getDataFile.setAccessible(true);
			if (Files.exists((Path) getDataFile.invoke(storage, ID))) {
				throw new IllegalStateException("Original origin ledger needs recovery");
			}
		} catch (ReflectiveOperationException invalid) {
			throw new IllegalStateException("Cannot establish origin recovery path", invalid);
		}
		return storage.computeIfAbsent(TYPE);
	}

	public Optional<OriginRecord> player(UUID player) {
		return Optional.ofNullable(this.players.get(player));
	}

	/**
	 * The limit counts every stored record, completed ones included. For example, with a limit of
	 * 100 and 100 records, `choose` returns false. An existing record for the player is never
	 * overwritten.
	 */
	public boolean choose(OriginRecord record, int limit) {
		if (record.stage() != 0 || this.players.size() >= limit
				|| this.players.putIfAbsent(record.player(), record) != null) return false;
		setDirty();
		return true;
	}

	/**
	 * Accepts exactly one stage step with the same player, kind and goals and a revision one
	 * higher. Once the stage is above 0, the mentor and baselines must also stay the same.
	 * `before` must be the very instance stored now, compared by reference.
	 */
	public boolean replace(OriginRecord before, OriginRecord after) {
		if (!before.player().equals(after.player()) || !before.kind().equals(after.kind())
				|| after.stage() != before.stage() + 1 || before.harvestGoal() != after.harvestGoal()
				|| before.travelGoal() != after.travelGoal()
				|| (before.stage() > 0 && (!before.mentor().equals(after.mentor())
				|| before.craftedBaseline() != after.craftedBaseline()
				|| before.travelBaseline() != after.travelBaseline()))
				|| after.revision() != before.revision() + 1
				|| this.players.get(before.player()) != before) return false;
		this.players.put(after.player(), after);
		setDirty();
		return true;
	}

	public CompoundTag snapshot() {
		// `getOrThrow` throws on encoding errors instead of returning partial data.
		return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
	}

	public void restore(CompoundTag tag) {
		// Parses the whole tag before clearing the map, so a malformed tag throws and leaves the
		// current records untouched.
		OriginState parsed = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
		this.players.clear();
		this.players.putAll(parsed.players);
		setDirty();
	}

	public static void register() {
		if (registered) return;
		registered = true;
		EconomicAttachments.register("origins", new EconomicAttachments.Part(
				server -> get(server).snapshot(), (server, tag) -> get(server).restore(tag)));
	}
}
