/*
 * Keeps world-saved cargo state: receipts by id, pinned ids, and reward spending per town and day.
 * Per-owner open counts, open id sets and the count of prunable closed receipts are not saved;
 * they are derived again whenever the ledger is decoded and updated by add, replace, pin and
 * unpin. Closed receipts at stages 1–3 that are not pinned are pruned oldest first to keep storage
 * bounded. Stages 4 and 5 are never counted or pruned. Snapshot and restore let the whole ledger
 * be saved and replaced as one unit.
 */
package dev.braritec.rpg.industry.cargo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

/** Bounded ledger of cargo receipts, insured pins and per-town daily reward spending. */
public final class CargoState extends SavedData {
	/**
	 * The schema field accepts only 1. Receipts decode through the private constructor, so
	 * duplicates and dangling pins fail the load.
	 */
	public static final Codec<CargoState> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
			CargoRecord.CODEC.listOf(0, 32768).fieldOf("receipts").forGetter(s -> List.copyOf(s.receipts.values())),
			Codec.unboundedMap(Codec.STRING, Spending.CODEC).optionalFieldOf("spending", Map.of()).forGetter(s -> Map.copyOf(s.spending)),
			UUIDUtil.CODEC.listOf(0, 16384).optionalFieldOf("pins", List.of()).forGetter(s -> List.copyOf(s.pins)))
			.apply(i, (schema, records, spending, pins) -> new CargoState(records, spending, pins)));
	private static final Identifier ID = Identifier.parse("braritec_rpg:sealed_cargo");
	private static final SavedDataType<CargoState> TYPE = new SavedDataType<>(ID, CargoState::new, CODEC, null);
	/**
	 * Insertion order is kept, and replacing an existing key does not move it, so pruning removes
	 * the oldest added receipts first.
	 */
	private final Map<UUID, CargoRecord> receipts = new LinkedHashMap<>();
	/**
	 * Counts open receipts per owner; it always matches the size of that owner's set in activeIds.
	 */
	private final Map<UUID, Integer> active = new HashMap<>();
	private final Map<UUID, Set<UUID>> activeIds = new HashMap<>();
	private final Map<String, Spending> spending = new LinkedHashMap<>();
	/**
	 * Number of stage 1–3 receipts that are not pinned, which is exactly the set pruneClosed may
	 * delete.
	 */
	private int closedCount;
	private final Set<UUID> pins = new LinkedHashSet<>();

	public CargoState() {}
	private CargoState(List<CargoRecord> records, Map<String, Spending> spending, List<UUID> pins) {
		// A duplicate pin collapses in the set, so a size difference reveals it.
		this.pins.addAll(pins); if (this.pins.size() != pins.size()) throw new IllegalArgumentException("Duplicate insured cargo pin");
		if (spending.size() > 1024 || spending.keySet().stream().anyMatch(k -> k.isBlank() || k.length() > 256)) throw new IllegalArgumentException("Cargo spending bounds");
		this.spending.putAll(spending);
		for (CargoRecord r : records) {
			if (receipts.putIfAbsent(r.id(), r) != null) throw new IllegalArgumentException("Duplicate cargo receipt");
			// Derives the counters from the records because they are not saved.
			if (r.stage() > 0 && r.stage() != 4 && r.stage() != 5 && !this.pins.contains(r.id())) closedCount++;
			if (r.stage() == 0) { active.merge(r.owner(), 1, Integer::sum); activeIds.computeIfAbsent(r.owner(), k -> new LinkedHashSet<>()).add(r.id()); }
		}
		// Every pin must refer to a loaded receipt.
		if (!receipts.keySet().containsAll(this.pins)) throw new IllegalArgumentException("Missing insured cargo receipt");
	}
	/**
	 * Returns the loaded ledger when there is one; otherwise it creates an empty one only if no
	 * saved file exists.
	 */
	public static CargoState get(MinecraftServer server) {
		SavedDataStorage storage = server.getDataStorage();
		CargoState found = storage.get(TYPE);
		if (found != null) return found;
		// A saved file that failed to load must not be replaced by an empty ledger.
		try {
			Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
			method.setAccessible(true);
			// getDataFile is reached by reflection; if a file exists but did not load, get throws
			// instead of replacing saved receipts with an empty ledger.
			if (Files.exists((Path) method.invoke(storage, ID))) throw new IllegalStateException("Original cargo ledger requires recovery");
		} catch (ReflectiveOperationException invalid) { throw new IllegalStateException("Cannot establish cargo recovery path", invalid); }
		return storage.computeIfAbsent(TYPE);
	}
	public Optional<CargoRecord> receipt(UUID id) { return Optional.ofNullable(receipts.get(id)); }
	public List<CargoRecord> activeReceipts(UUID owner) { return activeIds.getOrDefault(owner, Set.of()).stream().map(receipts::get).filter(Objects::nonNull).toList(); }
	public long active(UUID owner) { return active.getOrDefault(owner, 0); }
	/**
	 * Counts closed receipts that pruning would delete as already freed. For example, with maximum
	 * 1000 the keep count is 250; with 300 closed receipts and 1040 total, 1040 − 50 = 990 < 1000,
	 * so the result is true.
	 */
	public boolean capacity(int maximum) {
		if (maximum < 1 || maximum > 32768) return false;
		int removable = Math.max(0, closedCount - Math.min(512, maximum / 4));
		return receipts.size() - removable < maximum;
	}
	/**
	 * Only fresh open receipts at revision 0 are accepted, and each owner may hold 1–32 open ones.
	 */
	public boolean add(CargoRecord r, int perOwner, int maximum) {
		if (r.stage() != 0 || r.revision() != 0 || maximum < 1 || maximum > 32768 || perOwner < 1
				|| perOwner > 32 || receipts.containsKey(r.id()) || !capacity(maximum) || active(r.owner()) >= perOwner) return false;
		// Pruning runs before insertion, using the same keep count that capacity assumed.
		pruneClosed(Math.min(512, maximum / 4)); receipts.put(r.id(), r); active.merge(r.owner(), 1, Integer::sum); activeIds.computeIfAbsent(r.owner(), k -> new LinkedHashSet<>()).add(r.id()); setDirty(); return true;
	}
	public boolean replace(CargoRecord before, CargoRecord after) {
		// The identity check means the caller must pass the exact instance currently stored, so a
		// stale copy is refused. Allowed transitions mirror CargoRecord.finish. Everything except
		// stage, declared, revision and closing must be unchanged. An open-to-open step must be
		// the first declaration, and closing keeps the declared flag.
		if (receipts.get(before.id()) != before || !(before.stage() == 0 || ((before.stage() == 4 || before.stage() == 5) && after.stage() == 2)
				|| (before.stage() == 4 && after.stage() == 5)) || !before.id().equals(after.id())
				|| !before.owner().equals(after.owner()) || !before.ownerName().equals(after.ownerName()) || !before.route().equals(after.route())
				|| !before.terms().equals(after.terms()) || !before.digest().equals(after.digest()) || before.created() != after.created()
				|| after.revision() != before.revision() + 1 || (before.declared() && !after.declared()) || (after.stage() == 0 && (before.declared() || !after.declared()))
				|| (after.stage() > 0 && before.declared() != after.declared())) return false;
		receipts.put(after.id(), after); if (after.stage() > 0 && after.stage() != 4 && after.stage() != 5 && !pins.contains(after.id())) closedCount++;
		// Leaving stage 0 removes the id from the owner's open set; the count entry is dropped
		// when it reaches zero.
		if (before.stage() == 0 && after.stage() > 0) { activeIds.getOrDefault(before.owner(), Set.of()).remove(before.id()); active.compute(before.owner(), (id, n) -> n == null || n <= 1 ? null : n - 1); }
		pruneClosed(512); setDirty(); return true;
	}
	public boolean pin(UUID id) {
		if (!receipts.containsKey(id) || pins.contains(id) || pins.size() >= 16384) return false;
		// Only open receipts can be pinned. A pinned receipt is skipped by closedCount and pruning
		// even after it closes.
		CargoRecord r = receipts.get(id); if (r.stage() != 0) return false; pins.add(id); setDirty(); return true;
	}
	public void unpin(UUID id) {
		if (!pins.remove(id)) return;
		// When a closed stage 1–3 receipt is unpinned, it becomes prunable and is counted now.
		CargoRecord r = receipts.get(id); if (r != null && r.stage() > 0 && r.stage() != 4 && r.stage() != 5) closedCount++; setDirty();
	}
	private void pruneClosed(int keep) {
		int excess = closedCount - keep; if (excess <= 0) return;
		// Walks in insertion order, so for closedCount 520 and keep 512 the eight oldest eligible
		// receipts are removed.
		Iterator<CargoRecord> it = receipts.values().iterator(); while (it.hasNext() && excess > 0) { CargoRecord r = it.next(); if (r.stage() > 0 && r.stage() != 4 && r.stage() != 5 && !pins.contains(r.id())) { it.remove(); excess--; closedCount--; } } setDirty();
	}
	/**
	 * With limit 64 and a stored record of day 10 and amount 40, day 10 leaves 24, day 11 leaves
	 * 64, and any earlier day leaves 0.
	 */
	public int remaining(String town, long day, int limit) {
		Spending previous = spending.get(town);
		if (previous == null) return limit;
		if (day < previous.day()) return 0;
		return Math.max(0, limit - (day == previous.day() ? previous.amount() : 0));
	}
	public boolean spend(String town, long day, int amount, int limit) {
		// Limits must lie in 8–512, and a town not seen before is refused once 1024 towns are
		// tracked.
		if (town == null || town.isBlank() || town.length() > 256 || day < 0 || amount < 1 || limit < 8
				|| limit > 512 || amount > remaining(town, day, limit)
				|| (!spending.containsKey(town) && spending.size() >= 1024)) return false;
		// A new day replaces the stored amount instead of adding to it.
		Spending old = spending.get(town); spending.put(town, new Spending(day, amount + (old != null && old.day() == day ? old.amount() : 0))); setDirty(); return true;
	}
	public CompoundTag snapshot() { return (CompoundTag) CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow(); }
	/**
	 * Parsing into a separate instance first means a bad tag throws before any current data is
	 * cleared.
	 */
	public void restore(CompoundTag tag) {
		CargoState restored = CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow(); receipts.clear(); receipts.putAll(restored.receipts); closedCount = restored.closedCount; pins.clear(); pins.addAll(restored.pins); active.clear(); active.putAll(restored.active); activeIds.clear(); restored.activeIds.forEach((id, ids) -> activeIds.put(id, new LinkedHashSet<>(ids))); spending.clear(); spending.putAll(restored.spending); setDirty();
	}
	private static boolean registered;
	/**
	 * Registers snapshot and restore with EconomicAttachments under the "sealed_cargo" key; the
	 * static flag makes repeated calls do nothing.
	 */
	public static void register() { if (registered) return; registered = true; EconomicAttachments.register("sealed_cargo", new EconomicAttachments.Part(s -> get(s).snapshot(), (s, t) -> get(s).restore(t))); }
	/**
	 * One town's spending for its most recent day; the amount is bounded by the largest allowed
	 * limit of 512.
	 */
	public record Spending(long day, int amount) { public static final Codec<Spending> CODEC = RecordCodecBuilder.create(i -> i.group(Codec.LONG.fieldOf("day").forGetter(Spending::day), Codec.INT.fieldOf("amount").forGetter(Spending::amount)).apply(i, Spending::new)); public Spending { if (day < 0 || amount < 0 || amount > 512) throw new IllegalArgumentException("Cargo spending receipt"); } }
}
