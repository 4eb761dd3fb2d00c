/*
 * Saved world data for End encounters. It holds boss records keyed by mob UUID, claimed receipt
 * strings, the last spawn times of boss and special encounters, and cancelled mob UUIDs. Each
 * mutator calls setDirty so the change is saved.
 */
package dev.braritec.rpg.endgame;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class EndEncounterState extends SavedData {
	/**
	 * The codec limits phase to 1–3 and abilityTicks to 0–599. Saves without kin_used or
	 * ability_ticks load with false and 0.
	 */
	public record Boss(String id, int phase, int rating, List<UUID> participants, boolean kinUsed, int abilityTicks) {
		public static final Codec<Boss> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("id").forGetter(Boss::id),
				Codec.intRange(1, 3).fieldOf("phase").forGetter(Boss::phase),
				Codec.INT.fieldOf("rating").forGetter(Boss::rating),
				UUIDUtil.CODEC.listOf().fieldOf("participants").forGetter(Boss::participants),
				Codec.BOOL.optionalFieldOf("kin_used", false).forGetter(Boss::kinUsed),
				Codec.intRange(0, 599).optionalFieldOf("ability_ticks", 0).forGetter(Boss::abilityTicks)
		).apply(i, Boss::new));
		/**
		 * Participants are copied into an unmodifiable list. List.copyOf rejects null elements.
		 */
		public Boss { participants = List.copyOf(participants); }
		public Boss(String id, int phase, int rating, List<UUID> participants) {
			this(id, phase, rating, participants, false, 0);
		}
		/**
		 * The phase never goes down: phase(2) on a phase-3 record stays at 3.
		 */
		public Boss phase(int next) { return new Boss(id, Math.max(phase, next), rating, participants, kinUsed, abilityTicks); }
		public Boss calledKin() { return new Boss(id, phase, rating, participants, true, abilityTicks); }
		public Boss tickAbilities() { return new Boss(id, phase, rating, participants, kinUsed, (abilityTicks + 5) % 600); }
	}

	public static final Codec<EndEncounterState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.unboundedMap(UUIDUtil.STRING_CODEC, Boss.CODEC).optionalFieldOf("bosses", Map.of()).forGetter(s -> Map.copyOf(s.bosses)),
			Codec.STRING.listOf().optionalFieldOf("receipts", List.of()).forGetter(s -> List.copyOf(s.receipts)),
			Codec.LONG.optionalFieldOf("last_special", -1L).forGetter(s -> s.lastSpecial),
			Codec.LONG.optionalFieldOf("last_boss", -1L).forGetter(s -> s.lastBoss),
			UUIDUtil.CODEC.listOf().optionalFieldOf("cancelled_mobs", List.of()).forGetter(s -> List.copyOf(s.cancelled))
	).apply(i, EndEncounterState::new));

	public static final SavedDataType<EndEncounterState> TYPE = new SavedDataType<>(
			EndContent.id("end_encounters"), EndEncounterState::new, CODEC, DataFixTypes.LEVEL);
	private final Map<UUID, Boss> bosses = new HashMap<>();
	private final Set<String> receipts = new HashSet<>();
	private final Set<UUID> cancelled = new HashSet<>();
	private long lastSpecial = -1L;
	private long lastBoss = -1L;

	public EndEncounterState() {}
	private EndEncounterState(Map<UUID, Boss> bosses, List<String> receipts, long special, long boss, List<UUID> cancelled) {
		this.bosses.putAll(bosses); this.receipts.addAll(receipts); this.lastSpecial = special; this.lastBoss = boss;
		this.cancelled.addAll(cancelled);
	}
	/**
	 * The first call on a server creates empty state through the no-argument constructor.
	 */
	public static EndEncounterState get(MinecraftServer server) { return server.getDataStorage().computeIfAbsent(TYPE); }
	public Map<UUID, Boss> bosses() { return Map.copyOf(bosses); }
	public Boss boss(UUID id) { return bosses.get(id); }
	/**
	 * Overwrites any record already stored under the same UUID.
	 */
	public void boss(UUID id, Boss value) { bosses.put(id, value); setDirty(); }
	public void removeBoss(UUID id) { if (bosses.remove(id) != null) setDirty(); }
	/**
	 * Returns true only the first time a receipt is seen. A duplicate returns false and does not
	 * mark the data dirty.
	 */
	public boolean reserve(String receipt) { if (!receipts.add(receipt)) return false; setDirty(); return true; }
	public long last(boolean boss) { return boss ? lastBoss : lastSpecial; }
	public void spawned(boolean boss, long now) { if (boss) lastBoss = now; else lastSpecial = now; setDirty(); }
	/**
	 * Drops the boss record and records the UUID as cancelled. Nothing in this class removes
	 * entries from the cancelled set.
	 */
	public void cancel(UUID id) { cancelled.add(id); bosses.remove(id); setDirty(); }
	public boolean cancelled(UUID id) { return cancelled.contains(id); }
}
