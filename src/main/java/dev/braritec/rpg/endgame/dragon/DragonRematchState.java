/*
 * Stores finished rematches and per-player victory counts as saved world data, in a single
 * string-to-count map. Keys prefixed with dragon mark each dragon whose rematch has finished, and
 * keys prefixed with player hold victory totals.
 */
package dev.braritec.rpg.endgame.dragon;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Persistent record of finished dragon rematches and player victories. */
public final class DragonRematchState extends SavedData {
	/**
	 * Counts must be non-negative when decoding. Encoding writes an immutable copy of the map.
	 */
	public static final Codec<DragonRematchState> CODEC = Codec.unboundedMap(Codec.STRING, ExtraCodecs.NON_NEGATIVE_INT)
			.xmap(DragonRematchState::new, state -> java.util.Map.copyOf(state.wins));
	private static final SavedDataType<DragonRematchState> TYPE =
			new SavedDataType<>(Identifier.fromNamespaceAndPath("braritec_rpg", "dragon_rematch_journal"),
					DragonRematchState::new, CODEC, DataFixTypes.LEVEL);
	private final Map<String, Integer> wins;

	public DragonRematchState() {
		this(Map.of());
	}

	private DragonRematchState(Map<String, Integer> wins) {
		this.wins = new HashMap<>(wins);
	}

	public static DragonRematchState get(MinecraftServer server) {
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	public int victories(UUID player) {
		return wins.getOrDefault("player/" + player, 0);
	}

	public boolean finish(UUID dragon, Collection<UUID> participants) {
		// The dragon key is a once-only marker: a second finish for the same dragon returns false
		// and changes no counts.
		if (wins.putIfAbsent("dragon/" + dragon, 1) != null) {
			return false;
		}
		// Copying the participants into a set means a player listed twice is credited only once.
		for (UUID player : new HashSet<>(participants)) {
			wins.compute("player/" + player, (ignored, value) ->
					value == null ? 1 : value == Integer.MAX_VALUE ? value : value + 1);
		}
		setDirty();
		return true;
	}
}
