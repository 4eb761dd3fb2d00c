/*
 * Persists the global stock of BasicTrade exchanges as one per-server saved record: the start tick
 * of the current restock cycle and how many times each trade id was used in it. Every public query
 * calls refresh first, so a cycle of 24 000 ticks rolls over lazily on access, clearing all
 * counts.
 */
package dev.braritec.rpg.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class BasicCommerceState extends SavedData {
	public static final long DEFAULT_RESTOCK_TICKS = 24_000L;

	static final Codec<BasicCommerceState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.LONG.optionalFieldOf("cycle_start_tick", -1L).forGetter(state -> state.cycleStartTick),
			Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 64)).optionalFieldOf("uses", Map.of())
					.forGetter(state -> Map.copyOf(state.uses))
	).apply(instance, BasicCommerceState::new));

	private static final SavedDataType<BasicCommerceState> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("braritec_rpg", "basic_commerce"), BasicCommerceState::new,
			CODEC, DataFixTypes.LEVEL);

	private long cycleStartTick = -1L;
	private final Map<String, Integer> uses = new LinkedHashMap<>();

	public BasicCommerceState() {}

	private BasicCommerceState(long cycleStartTick, Map<String, Integer> uses) {
		// Stored values below -1 are clamped, so any negative start means the cycle is not yet
		// set.
		this.cycleStartTick = Math.max(-1L, cycleStartTick);
		this.uses.putAll(uses);
	}

	public static BasicCommerceState get(MinecraftServer server) {
		// Returns the one instance held by the server's data storage, creating it empty on first
		// use, so all callers share the same counts.
		return server.getDataStorage().computeIfAbsent(TYPE);
	}

	public int available(BasicTrade trade, long gameTime) {
		refresh(gameTime);
		return Math.max(0, trade.stockPerCycle() - uses.getOrDefault(trade.id(), 0));
	}

	public int currentInputCount(BasicTrade trade, long gameTime) {
		refresh(gameTime);
		return trade.inputCountForUses(uses.getOrDefault(trade.id(), 0));
	}

	public boolean reserve(BasicTrade trade, long gameTime) {
		refresh(gameTime);
		int used = uses.getOrDefault(trade.id(), 0);
		if (used >= trade.stockPerCycle()) return false;
		uses.put(trade.id(), used + 1);
		setDirty();
		return true;
	}

	private void refresh(long gameTime) {
		long safeTime = Math.max(0L, gameTime);
		if (cycleStartTick < 0L) {
			// Cycles align to multiples of 24 000: at game time 50 500 the cycle starts at 48 000.
			cycleStartTick = safeTime - safeTime % DEFAULT_RESTOCK_TICKS;
			return;
		}
		// Resets when time reaches the next boundary (72 000 in that example) or moves back before
		// the cycle start.
		if (safeTime < cycleStartTick || safeTime - cycleStartTick >= DEFAULT_RESTOCK_TICKS) {
			cycleStartTick = safeTime - safeTime % DEFAULT_RESTOCK_TICKS;
			uses.clear();
			setDirty();
		}
	}
}
