/*
 * Stores each player's herbarium as two 8-bit masks, found and cultivated, in server-wide saved
 * data, with one bit per ancient species index. All writes go through record, which marks the data
 * dirty only on a change. harvest is the grown-path entry point that announces progress and
 * unlocks.
 */
package dev.braritec.rpg.industry.botany;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BotanyState extends SavedData {
	public record Entry(UUID player, int found, int cultivated) {
		/**
		 * The codec limits both masks to 0..255, so saved data holds only bits for indices 0
		 * through 7.
		 */
		static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.xmap(UUID::fromString, UUID::toString)
						.fieldOf("player").forGetter(Entry::player),
				Codec.intRange(0, 255).fieldOf("found").forGetter(Entry::found),
				Codec.intRange(0, 255).fieldOf("cultivated")
				.forGetter(Entry::cultivated)).apply(i, Entry::new));
		public int count() { return Integer.bitCount(cultivated); }
		public boolean complete() { return cultivated == 255; }
	}
	/**
	 * Saved as a list of entries under herbaria and rebuilt into the map on load, where a later
	 * duplicate UUID replaces an earlier one.
	 */
	private static final Codec<BotanyState> CODEC = Entry.CODEC.listOf()
			.fieldOf("herbaria").codec().xmap(BotanyState::new,
					s -> List.copyOf(s.entries.values()));
	private static final SavedDataType<BotanyState> TYPE = new SavedDataType<>(
			IndustryCatalog.id("ancient_botany"), BotanyState::new,
			CODEC, DataFixTypes.LEVEL);
	private final Map<UUID, Entry> entries = new LinkedHashMap<>();

	public BotanyState() {
	}
	private BotanyState(List<Entry> rows) {
		for (Entry row : rows) {
			entries.put(row.player(), row);
		}
	}
	public static BotanyState get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}
	public Entry entry(UUID id) {
		// An unknown player gets a fresh empty entry, which is not stored until record changes it.
		return entries.getOrDefault(id, new Entry(id, 0, 0));
	}
	/**
	 * A species outside ALL throws, and grown also sets the found bit. For example, found 0b0001
	 * and cultivated 0 with species 2 and grown true give found 0b0101 and cultivated 0b0100. It
	 * returns false and leaves the data untouched when nothing changed.
	 */
	public boolean record(UUID id, int species, boolean grown) {
		if (species < 0 || species >= AncientBotany.ALL.size()) {
			throw new IllegalArgumentException("Unknown ancient species");
		}
		Entry old = entry(id);
		int bit = 1 << species;
		Entry next = new Entry(id, old.found() | bit, old.cultivated()
				| (grown ? bit : 0));
		if (old.equals(next)) return false;
		entries.put(id, next);
		setDirty();
		return true;
	}
	public static void harvest(ServerPlayer player, AncientBotany.Species species) {
		// Creative players record no harvests.
		if (player.getAbilities().instabuild) return;
		BotanyState data = BotanyState.get(player.level().getServer());
		if (data.record(player.getUUID(), species.index(), true)) {
			Entry entry = data.entry(player.getUUID());
			player.sendSystemMessage(AncientBotany.text("registered",
					species.name(), entry.count(), 8));
			// Unlock messages fire only on the harvest that reaches 2, 4 or all 8 cultivated
			// species, using the keys unlock.2, unlock.4 or unlock.8.
			if (entry.count() == 2 || entry.count() == 4 || entry.complete()) {
				player.sendSystemMessage(AncientBotany.text("unlock."
						+ entry.count()));
			}
		}
	}
}
