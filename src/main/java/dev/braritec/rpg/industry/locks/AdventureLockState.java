/*
 * Keeps the per-world set of opened lock keys as saved data, stored as a schema number and an
 * ordered list. The first get for a server validates the raw file on disk before handing out the
 * storage-managed instance. A failed check blocks that server until clear. snapshot and restore
 * let the economy journal capture and roll back the whole set.
 */
package dev.braritec.rpg.industry.locks;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

public final class AdventureLockState extends SavedData {
	/**
	 * Schema is always written as 1, and the list keeps insertion order because the backing set is
	 * linked.
	 */
	private static final Codec<AdventureLockState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.INT.fieldOf("schema").forGetter(s -> 1),
			Codec.STRING.listOf().fieldOf("opened").forGetter(s -> List.copyOf(s.opened))
	).apply(i, AdventureLockState::new));
	private static final Identifier ID = Identifier.fromNamespaceAndPath("braritec_rpg", "adventure_locks");
	private static final SavedDataType<AdventureLockState> TYPE = new SavedDataType<>(ID, AdventureLockState::new, CODEC, DataFixTypes.LEVEL);
	private static final Set<MinecraftServer> CHECKED = Collections.newSetFromMap(new WeakHashMap<>());
	private static final Set<MinecraftServer> INVALID = Collections.newSetFromMap(new WeakHashMap<>());
	private final Set<String> opened = new LinkedHashSet<>();

	public AdventureLockState() {
	}

	private AdventureLockState(int schema, List<String> values) {
		// Rejects a wrong schema, more than 16,384 entries, duplicates, or any key over 180
		// characters or outside the allowed characters; the throw makes the decode fail.
		if (schema != 1 || values.size() > 16_384 || new HashSet<>(values).size() != values.size()
				|| values.stream().anyMatch(k -> k.length() > 180 || !k.matches("[a-zA-Z0-9_:/|.\\-]+")))
			throw new IllegalArgumentException("Adventure lock receipt schema/bounds");
		opened.addAll(values);
	}

	public static AdventureLockState get(MinecraftServer s) {
		if (INVALID.contains(s)) throw new IllegalStateException("Adventure lock recovery required");
		if (!CHECKED.contains(s)) {
			try {
				var path = Identifier.parse(ID + ".dat").resolveAgainst(s.getWorldPath(LevelResource.ROOT).resolve("data"));
				// Decodes the file only to validate it, with a 4,194,304-byte NBT read limit; the
				// result is discarded and the live instance comes from computeIfAbsent below.
				if (Files.exists(path)) CODEC.parse(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), NbtIo.readCompressed(path, NbtAccounter.create(4_194_304L)).getCompoundOrEmpty("data")).getOrThrow();
				CHECKED.add(s);
			} catch (Exception failure) {
				// Once a server is marked invalid, every later get throws at the first check, so
				// computeIfAbsent is never reached and no empty state is created for that server.
				INVALID.add(s);
				LoggerFactory.getLogger("ForestAdventureLocks").error("Adventure lock ledger retained; recovery required", failure);
				throw new IllegalStateException("Adventure lock ledger retained; recovery required", failure);
			}
		}
		return s.getDataStorage().computeIfAbsent(TYPE);
	}

	public boolean opened(String key) { return opened.contains(key); }

	public boolean open(String key) {
		if (opened.contains(key)) return false;
		// Same cap as the constructor, so a saved set always passes reload validation.
		if (opened.size() >= 16_384) throw new IllegalStateException("Adventure lock receipt capacity");
		opened.add(key);
		setDirty();
		return true;
	}

	public CompoundTag snapshot(MinecraftServer s) { return (CompoundTag) CODEC.encodeStart(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), this).getOrThrow(); }

	public void restore(MinecraftServer s, CompoundTag tag) {
		// Parsing into a separate instance first means an invalid tag throws before the current
		// keys are cleared.
		var restored = CODEC.parse(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
		opened.clear();
		opened.addAll(restored.opened);
		setDirty();
	}

	/**
	 * Forgets both verdicts, so the next get validates the file again.
	 */
	public static void clear(MinecraftServer s) { CHECKED.remove(s); INVALID.remove(s); }
}
