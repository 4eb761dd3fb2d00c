/*
 * Keeps each player's garden progress as two 8-bit masks, one bit per variety index, in
 * server-wide saved data keyed by UUID string. GardenService reads through record(UUID) and writes
 * through record(UUID, int, boolean), which marks the data dirty only on a real change.
 */
package dev.braritec.rpg.industry.botany;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-player garden knowledge: discovered and cultivated varieties kept as
 * bit masks keyed by player UUID.
 */
public final class GardenState extends SavedData {
	public record Record(int discovered, int cultivated) {
		public static final Record EMPTY = new Record(0, 0);
		static final Codec<Record> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.intRange(0, 255).fieldOf("discovered").forGetter(
				Record::discovered),
			Codec.intRange(0, 255).fieldOf("cultivated").forGetter(
				Record::cultivated)).apply(i, Record::new));

		/**
		 * Counts the distinct habitats among cultivated varieties. For example, varieties
		 * cultivated in habitats 0 and 2 set the mask to 0b101, giving 2.
		 */
		public int habitats() {
			int mask = 0;
			for (GardenCatalog.Variety v : GardenCatalog.ALL)
				if ((cultivated & 1 << v.index()) != 0)
					mask |= 1 << v.habitat();
			return Integer.bitCount(mask);
		}

		/**
		 * Three habitats unlock 3 forms, at least one habitat unlocks 2, and none leaves 1.
		 */
		public int forms() {
			return habitats() == 3 ? 3 : habitats() > 0 ? 2 : 1;
		}
	}

	/**
	 * Persisted as a string-keyed map. Decoding copies the entries into a fresh instance, and
	 * encoding hands over the live map.
	 */
	private static final Codec<GardenState> CODEC = Codec.unboundedMap(
		Codec.STRING, Record.CODEC).xmap(m -> {
		GardenState s = new GardenState();
		s.records.putAll(m);
		return s;
	}, s -> s.records);
	private static final SavedDataType<GardenState> TYPE = new SavedDataType<>(
		IndustryCatalog.id("ornamental_gardening"), GardenState::new, CODEC,
		DataFixTypes.LEVEL);

	private final Map<String, Record> records = new LinkedHashMap<>();

	public static GardenState get(MinecraftServer s) {
		return s.getDataStorage().computeIfAbsent(TYPE);
	}

	public Record record(UUID id) {
		// An unknown player reads as EMPTY without being stored.
		return records.getOrDefault(id.toString(), Record.EMPTY);
	}

	public void update(UUID id, Record r) {
		records.put(id.toString(), r);
		setDirty();
	}

	public boolean record(UUID id, int variety, boolean grown) {
		// Indices are limited to 0..7 so that the masks stay within the 0..255 range the codec
		// accepts.
		if (variety < 0 || variety >= 8)
			throw new IllegalArgumentException("garden variety");
		Record old = record(id);
		Record next = new Record(old.discovered | (1 << variety),
			old.cultivated | (grown ? 1 << variety : 0));
		// Example: discovered 0b0001 with variety 3 not grown gives 0b1001. Repeating the call
		// changes nothing, so it returns false and skips setDirty.
		if (old.equals(next)) return false;
		update(id, next);
		return true;
	}
}
