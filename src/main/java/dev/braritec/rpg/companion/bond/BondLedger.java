/*
 * Loads, validates and saves companion accounts, with one compressed NBT file per owner under a
 * root directory. The constructor reads every .nbt file directly in the root and rejects the whole
 * ledger on the first bad file. It also fills a ledger-wide pet index that keeps companion ids
 * unique across owners. save rewrites an owner's entire file from memory. The static read and
 * write helpers cap file size, and BondPayment reuses them for its journals.
 */
package dev.braritec.rpg.companion.bond;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Per-owner companion accounts persisted as one NBT file per owner. */
public final class BondLedger {
	/** Companion record with its progress, state and stored entity snapshot. */
	public static final class Pet {
		public final UUID id;
		public final UUID owner;
		public int tier;
		public int ticks;
		public int kills;
		public boolean paid;
		/**
		 * Starts at 1 because read rejects epochs below 1, including a missing epoch, which
		 * defaults to 0.
		 */
		public long epoch = 1;
		public long recoverAt;
		public String state = "WORLD";
		public CompoundTag snapshot = new CompoundTag();

		public Pet(final UUID id, final UUID owner, final int tier) {
			this.id = id;
			this.owner = owner;
			this.tier = tier;
		}

		CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.putString("id", id.toString()); t.putString("owner", owner.toString());
			t.putInt("tier", tier); t.putInt("ticks", ticks); t.putInt("kills", kills);
			t.putBoolean("paid", paid); t.putLong("epoch", epoch); t.putLong("recover_at", recoverAt);
			t.putString("state", state);
			// The snapshot is copied so that changes to the live tag after saving cannot alter the
			// written record.
			t.put("snapshot", snapshot.copy());
			return t;
		}

		static Pet read(final CompoundTag t) {
			Pet p = new Pet(UUID.fromString(t.getStringOr("id", "")), UUID.fromString(t.getStringOr("owner", "")), t.getIntOr("tier", 0));
			// Called only for its exception: a tier outside one to three makes trial throw, which
			// rejects the record.
			BondRules.trial(p.tier);
			p.ticks = t.getIntOr("ticks", 0); p.kills = t.getIntOr("kills", 0); p.paid = t.getBooleanOr("paid", false);
			p.epoch = t.getLongOr("epoch", 0); p.recoverAt = t.getLongOr("recover_at", 0); p.state = t.getStringOr("state", "");
			p.snapshot = t.getCompoundOrEmpty("snapshot");
			// Missing fields fall back to values that fail these checks: epoch 0, state "" and an
			// empty snapshot. So a record missing any of them is rejected, not loaded with
			// defaults.
			if (p.epoch < 1 || p.ticks < 0 || p.kills < 0 || p.recoverAt < 0
				|| !Set.of("WORLD", "STORED", "RECOVERING", "RETIRED", "LOST").contains(p.state) || p.snapshot.isEmpty()) {
				throw new IllegalArgumentException("Invalid companion record");
			}
			return p;
		}
	}

	public static final class Account {
		public final UUID owner;
		public UUID active;
		public long lockUntil;
		public final Map<UUID, Pet> pets = new LinkedHashMap<>();
		public Account(UUID owner) {
			this.owner = owner;
		}
	}

	/**
	 * Owners whose files loaded, plus any created through account. Insertion order is kept.
	 */
	public final Map<UUID, Account> accounts = new LinkedHashMap<>();
	/**
	 * Every loaded pet by id across all accounts. Pets added to an account afterwards are not put
	 * here by the code shown.
	 */
	public final Map<UUID, Pet> pets = new HashMap<>();
	public final Path root;

	public BondLedger(final Path root) throws IOException {
		this.root = root; Files.createDirectories(root);
		try (Stream<Path> paths = Files.list(root)) {
			// Files.list is not recursive, so the payments subdirectory and its journals are never
			// read as accounts.
			for (Path path : paths.filter(file -> file.toString().endsWith(".nbt")).toList()) {
				CompoundTag t = read(path);
				if (t.getIntOr("schema", 0) != 1) {
					throw new IOException("Unknown companion schema");
				}
				Account a = new Account(UUID.fromString(t.getStringOr("owner", "")));
				// The owner inside the file must match its file name. This keeps save, which names
				// the file after the owner, writing back to the same file it was loaded from.
				if (!path.getFileName().toString().equals(a.owner + ".nbt")) {
					throw new IOException("Companion owner path mismatch");
				}
				String selected = t.getStringOr("active", "");
				a.active = selected.isEmpty() ? null : UUID.fromString(selected);
				a.lockUntil = t.getLongOr("lock_until", 0);
				ListTag list = t.getListOrEmpty("pets");
				// A pet list longer than 256 entries rejects the whole ledger before any of its
				// records are parsed.
				if (list.size() > 256) {
					throw new IOException("Companion roster bound");
				}
				for (int i = 0; i < list.size(); i++) {
					Pet p = Pet.read(list.getCompoundOrEmpty(i));
					// putIfAbsent both indexes the pet and detects an id already seen in this or
					// an earlier file.
					if (!p.owner.equals(a.owner) || pets.putIfAbsent(p.id, p) != null) {
						throw new IOException("Duplicate companion");
					}
					a.pets.put(p.id, p);
				}
				if (a.active != null && !a.pets.containsKey(a.active)) {
					throw new IOException("Missing selected companion");
				}
				accounts.put(a.owner, a);
			}
		}
	}

	public Account account(final UUID owner) {
		// Creates an empty account in memory on first use. Nothing is written until save is
		// called.
		return accounts.computeIfAbsent(owner, Account::new);
	}

	public void save(final Account a) throws IOException {
		CompoundTag t = new CompoundTag(); t.putInt("schema", 1); t.putString("owner", a.owner.toString());
		t.putString("active", a.active == null ? "" : a.active.toString()); t.putLong("lock_until", a.lockUntil);
		ListTag list = new ListTag(); a.pets.values().forEach(p -> list.add(p.save())); t.put("pets", list);
		// Rewrites the owner's whole file from the in-memory account. Schema 1 matches what the
		// constructor requires.
		write(root.resolve(a.owner + ".nbt"), t);
	}

	public static CompoundTag read(final Path p) throws IOException {
		// Refuses files over 8 MiB on disk. The accounter additionally limits decoding to 16 MiB.
		if (Files.size(p) > 8388608L) {
			throw new IOException("Oversized companion file");
		}
		return NbtIo.readCompressed(p, NbtAccounter.create(16777216L));
	}

	public static void write(final Path p, final CompoundTag t) throws IOException {
		// Compresses into memory first, so an oversized record is rejected before
		// ArenaFiles.atomic touches the target file.
		ByteArrayOutputStream out = new ByteArrayOutputStream(); NbtIo.writeCompressed(t, out);
		if (out.size() > 8388608) {
			throw new IOException("Oversized companion record");
		}
		ArenaFiles.atomic(p, out.toByteArray());
	}
}
