/*
 * Keeps the server's bank ledger as saved world data: bank-to-reserve bindings, pool balances,
 * loans and per-parcel policies. The loan and policy maps are the stored records, and `borrowers`,
 * `ownerPolicies`, `activePolicies` and `ownerOpen` are indexes built from them. Those indexes are
 * never serialized; the private constructor rebuilds them on every decode. Each mutator checks its
 * limits, returns false on rejection and calls `setDirty` only on success. `register` hooks
 * `snapshot` and `restore` into `EconomicAttachments` so the whole ledger can be exported and
 * replaced as one tag.
 */
package dev.braritec.rpg.industry.finance;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.settlement.exchange.EconomicAttachments;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class FinanceState extends SavedData {
	/**
	 * The schema field accepts only 1, so a tag with any other schema fails to parse. Decoding
	 * goes through the private constructor, so loaded data meets the same limits as live mutations
	 * or throws.
	 */
	public static final Codec<FinanceState> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
			Codec.unboundedMap(Codec.STRING, Binding.CODEC).fieldOf("bindings").forGetter(s -> Map.copyOf(s.bindings)),
			Codec.unboundedMap(Codec.STRING, Codec.LONG).fieldOf("pools").forGetter(s -> Map.copyOf(s.pools)),
			FinanceLoan.CODEC.listOf(0, 4096).fieldOf("loans").forGetter(s -> List.copyOf(s.loans.values())),
			FinancePolicy.CODEC.listOf(0, 16384).fieldOf("policies")
					.forGetter(s -> List.copyOf(s.policies.values())))
			.apply(i, (schema, bindings, pools, loans, policies) -> new FinanceState(bindings, pools, loans,
					policies)));
	private static final Identifier ID = Identifier.parse("braritec_rpg:finances");
	/**
	 * A fresh ledger comes from the public no-arg constructor and a stored one from `CODEC`.
	 */
	private static final SavedDataType<FinanceState> TYPE = new SavedDataType<>(ID, FinanceState::new, CODEC, null);
	/**
	 * Guards `register` so the attachment part is added once per JVM.
	 */
	private static boolean registered;
	private final Map<String, Binding> bindings = new LinkedHashMap<>();
	private final Map<String, Long> pools = new LinkedHashMap<>();
	private final Map<UUID, FinanceLoan> loans = new LinkedHashMap<>();
	/**
	 * Maps a borrower to the id of their one open (stage 0) loan; closed loans stay in `loans` but
	 * are dropped from here.
	 */
	private final Map<UUID, UUID> borrowers = new HashMap<>();
	private final Map<UUID, FinancePolicy> policies = new LinkedHashMap<>();
	/**
	 * All parcels an owner has had policies on, in the order first indexed, open or closed.
	 */
	private final Map<UUID, LinkedHashSet<UUID>> ownerPolicies = new HashMap<>();
	/**
	 * Count of open policies per owner; an entry is removed instead of reaching zero.
	 */
	private final Map<UUID, Integer> activePolicies = new HashMap<>();
	private final Map<UUID, LinkedHashSet<UUID>> ownerOpen = new HashMap<>();

	public FinanceState() {
	}

	private FinanceState(Map<String, Binding> b, Map<String, Long> p, List<FinanceLoan> l,
			List<FinancePolicy> c) {
		// Up to 1024 bindings and pools, keys non-blank and at most 320 chars, and each balance
		// from 0 to 1,000,000,000; `bind` and `creditPool` keep the same bounds.
		if (b.size() > 1024 || p.size() > 1024
				|| b.keySet().stream().anyMatch(k -> !key(k)) || p.entrySet().stream()
						.anyMatch(e -> !key(e.getKey()) || e.getValue() < 0L
								|| e.getValue() > 1000000000L))
			throw new IllegalArgumentException("Bank pool limits");
		bindings.putAll(b);
		pools.putAll(p);
		// Parsed as `put != null || (open && borrower already set)`: every loan id must be unique,
		// and only open loans claim a borrower, at most one each.
		for (FinanceLoan loan : l)
			if (loans.putIfAbsent(loan.id(), loan) != null
					|| loan.stage() == 0 && borrowers.putIfAbsent(loan.borrower(),
							loan.id()) != null)
				throw new IllegalArgumentException("Duplicate bank loan");
		// At most 512 open loans, matching `loanCapacity`.
		if (borrowers.size() > 512)
			throw new IllegalArgumentException("Active loan limit");
		for (FinancePolicy policy : c) {
			if (policies.putIfAbsent(policy.parcel(), policy) != null)
				throw new IllegalArgumentException("Duplicate bank policy");
			indexPolicy(policy);
		}
		// No owner may hold more than 16 open policies.
		if (activePolicies.values().stream().anyMatch(
				n -> n > 16))
			throw new IllegalArgumentException("Active policy limit");
	}

	private static boolean key(String k) {
		return k != null && !k.isBlank() && k.length() <= 320;
	}

	/**
	 * Returns the loaded ledger, creating an empty one only when no ledger file exists on disk. It
	 * refuses with an exception if the file is present but `get` returned nothing, or if the file
	 * path cannot be looked up.
	 */
	public static FinanceState get(MinecraftServer s) {
		SavedDataStorage storage = s.getDataStorage();
		FinanceState found = storage.get(TYPE);
		if (found != null)
			return found;
		// A ledger file that exists but did not load must not be replaced by an empty one.
		try {
			Method method = SavedDataStorage.class.getDeclaredMethod("getDataFile",
					Identifier.class);
			method.setAccessible(true);
			if (Files.exists(((Path) method.invoke(storage, ID))))
				throw new IllegalStateException("Original bank ledger requires recovery");
		} catch (ReflectiveOperationException invalid) {
			throw new IllegalStateException("Bank recovery path unavailable", invalid);
		}
		return storage.computeIfAbsent(TYPE);
	}

	public Binding binding(String bank) {
		return bindings.get(bank);
	}

	public long pool(String bank) {
		return pools.getOrDefault(bank, 0L);
	}

	/**
	 * Only finds open loans: with no `borrowers` entry the lookup key is null, which matches no
	 * loan, so the result is null.
	 */
	public FinanceLoan loan(UUID borrower) {
		return loans.get(borrowers.get(borrower));
	}

	public FinancePolicy policy(UUID parcel) {
		return policies.get(parcel);
	}

	private void indexPolicy(FinancePolicy p) {
		ownerPolicies.computeIfAbsent(p.owner(), k -> new LinkedHashSet<>()).add(p.parcel());
		if (p.stage() == 0) {
			activePolicies.merge(p.owner(), 1, Integer::sum);
			ownerOpen.computeIfAbsent(p.owner(), k -> new LinkedHashSet<>())
					.add(p.parcel());
		}
	}

	/**
	 * Lists every open policy first, in the order opened, then closed ones newest first until the
	 * list holds 64. For example, 3 open and 100 closed give the 3 open plus the 61 newest closed.
	 * A null owner or an unknown owner gives an empty list.
	 */
	public List<FinancePolicy> policies(UUID owner) {
		LinkedHashSet<UUID> all = ownerPolicies.getOrDefault(owner, new LinkedHashSet<>());
		ArrayList<FinancePolicy> result = new ArrayList<>();
		for (UUID id : ownerOpen.getOrDefault(owner, new LinkedHashSet<>()))
			result.add(policies.get(id));
		for (UUID id : all.reversed()) {
			if (result.size() >= 64)
				break;
			FinancePolicy p = policies.get(id);
			if (p.stage() != 0)
				result.add(p);
		}
		return List.copyOf(result);
	}

	public boolean policyCapacity(UUID owner) {
		return policies.size() < 16384
				&& activePolicies.getOrDefault(owner, 0) < 16;
	}

	public boolean loanCapacity() {
		return borrowers.size() < 512 && loans.size() < 4096;
	}

	/**
	 * Replacing an existing bank's binding is allowed even when 1024 bindings are already stored;
	 * only new keys are refused at the cap.
	 */
	public boolean bind(String bank, Binding b) {
		if (!key(bank) || b == null
				|| !bindings.containsKey(bank) && bindings.size() >= 1024)
			return false;
		bindings.put(bank, b);
		setDirty();
		return true;
	}

	/**
	 * The cap test is written as `pool > cap - amount` so it cannot overflow. Example: with pool
	 * 999,999,990 and amount 20, 999,999,990 > 999,999,980, so the credit is refused.
	 */
	public boolean creditPool(String bank, long amount) {
		if (!key(bank) || amount < 1L || pool(bank) > 1000000000L - amount
				|| !pools.containsKey(bank) && pools.size() >= 1024)
			return false;
		pools.put(bank, pool(bank) + amount);
		setDirty();
		return true;
	}

	/**
	 * An unknown bank reads as 0, so any positive debit on it fails and no entry is created.
	 */
	public boolean debitPool(String bank, long amount) {
		if (amount < 1L || pool(bank) < amount)
			return false;
		pools.put(bank, pool(bank) - amount);
		setDirty();
		return true;
	}

	/**
	 * Accepts only an open loan whose id is new and whose borrower has no open loan, while
	 * capacity remains.
	 */
	public boolean addLoan(FinanceLoan l) {
		if (l.stage() != 0 || loan(l.borrower()) != null || loans.containsKey(l.id())
				|| !loanCapacity())
			return false;
		// Drop closed loans while the ledger is over its active size.
		if (loans.size() > 512) {
			for (Iterator<FinanceLoan> it = loans.values().iterator(); it.hasNext()
					&& loans.size() > 512;)
				if (it.next().stage() > 0)
					it.remove();
		}
		loans.put(l.id(), l);
		borrowers.put(l.borrower(), l.id());
		setDirty();
		return true;
	}

	/**
	 * The identity check means the caller must pass the exact stored instance, so a stale copy is
	 * rejected; the new stage must be 1 or 2. The two-argument `remove` clears the borrower entry
	 * only while it still points at this loan.
	 */
	public boolean closeLoan(FinanceLoan before, int stage) {
		if (loans.get(before.id()) != before || before.stage() != 0
				|| stage < 1 || stage > 2)
			return false;
		loans.put(before.id(), before.close(stage));
		borrowers.remove(before.borrower(), before.id());
		setDirty();
		return true;
	}

	public boolean addPolicy(FinancePolicy p) {
		if (p.stage() != 0 || policies.containsKey(p.parcel())
				|| !policyCapacity(p.owner()))
			return false;
		policies.put(p.parcel(), p);
		indexPolicy(p);
		setDirty();
		return true;
	}

	/**
	 * As with loans, only the stored open instance can be closed, to stage 1 or 2. The parcel
	 * stays in `ownerPolicies`, so the closed policy still appears in the owner's history.
	 */
	public boolean closePolicy(FinancePolicy p, int stage) {
		if (policies.get(p.parcel()) != p || p.stage() != 0
				|| stage < 1 || stage > 2)
			return false;
		policies.put(p.parcel(), p.close(stage));
		activePolicies.compute(p.owner(),
				(id, n) -> n == null || n <= 1 ? null : n - 1);
		ownerOpen.getOrDefault(p.owner(), new LinkedHashSet<>()).remove(p.parcel());
		setDirty();
		return true;
	}

	/**
	 * Only a stage 1 policy can be recovered. The indexes are left alone because the policy is
	 * already counted as closed.
	 */
	public boolean recoverPolicy(FinancePolicy p) {
		if (policies.get(p.parcel()) != p || p.stage() != 1)
			return false;
		policies.put(p.parcel(), p.recovered());
		setDirty();
		return true;
	}

	public CompoundTag snapshot(MinecraftServer s) {
		return (CompoundTag) CODEC.encodeStart(s.registryAccess()
				.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
	}

	/**
	 * The tag is fully parsed and validated into a separate state before anything is cleared, so a
	 * bad tag throws and leaves this ledger as it was. The sets are copied rather than shared with
	 * the temporary state.
	 */
	public void restore(MinecraftServer server, CompoundTag tag) {
		FinanceState s = CODEC.parse(server.registryAccess()
				.createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
		bindings.clear();
		bindings.putAll(s.bindings);
		pools.clear();
		pools.putAll(s.pools);
		loans.clear();
		loans.putAll(s.loans);
		borrowers.clear();
		borrowers.putAll(s.borrowers);
		policies.clear();
		policies.putAll(s.policies);
		ownerPolicies.clear();
		s.ownerPolicies.forEach((k, v) -> ownerPolicies.put(k, new LinkedHashSet<>(v)));
		activePolicies.clear();
		activePolicies.putAll(s.activePolicies);
		ownerOpen.clear();
		s.ownerOpen.forEach((k, v) -> ownerOpen.put(k, new LinkedHashSet<>(v)));
		setDirty();
	}

	public static void register() {
		if (registered)
			return;
		registered = true;
		EconomicAttachments.register("finances", new EconomicAttachments.Part(
				s -> get(s).snapshot(s), (s, t) -> get(s).restore(s, t)));
	}

	/**
	 * Names a town and depot (each non-blank and at most 256 chars) and a non-null position; the
	 * compact constructor enforces this for both code and `CODEC` construction.
	 */
	public record Binding(String town, String depot, GlobalPos place) {
		public static final Codec<Binding> CODEC = RecordCodecBuilder
				.create(i -> i
						.group(Codec.STRING.fieldOf("town").forGetter(Binding::town),
								Codec.STRING.fieldOf("depot").forGetter(Binding::depot),
								GlobalPos.CODEC.fieldOf("place").forGetter(Binding::place))
						.apply(i, Binding::new));

		public Binding {
			if (town == null || town.isBlank() || town.length() > 256
					|| depot == null || depot.isBlank() || depot.length() > 256 || place == null)
				throw new IllegalArgumentException("Bank reserve binding");
		}
	}
}
