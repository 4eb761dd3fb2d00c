/*
 * Keeps one persisted wave account per player: every .json file in a directory is loaded at
 * construction and mirrored in a map keyed by player UUID. Entry validates and normalises each
 * account and migrates schema 1 records, and its transition methods always produce schema 3
 * copies. save writes the file before updating the map. reserve and reservePrepared open a new
 * ACTIVE account only after checking the daily slot, the unlocked level and, for prepared runs,
 * the matching queued preparation.
 */
package dev.braritec.rpg.classarena;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WaveLedger {
	/**
	 * state moves from ACTIVE to VICTORY, FAILED or REFUNDED through finish, and from VICTORY to
	 * PAID through paid; returnPending is set by reservations and finish and cleared by returned
	 * and paid.
	 */
	public record Entry(int schema, UUID player, UUID run, long day, String difficulty, String state, boolean returnPending,
			String reason, List<String> salvage, int cleared, int rewardEmeralds, String preparation) {
		/**
		 * Eleven-argument form leaves preparation empty, meaning the account is not tied to a
		 * prepared wave token.
		 */
		public Entry(int schema, UUID player, UUID run, long day, String difficulty, String state,
				boolean returnPending, String reason, List<String> salvage, int cleared, int rewardEmeralds) {
			this(schema, player, run, day, difficulty, state, returnPending, reason, salvage,
					cleared, rewardEmeralds, "");
		}

		public Entry {
			if (schema != 1 && schema != 2 && schema != 3 || player == null || run == null || day < 0
					|| WaveRules.find(difficulty) == null
					|| !Set.of("ACTIVE", "FAILED", "VICTORY", "PAID", "REFUNDED").contains(state) || reason == null) {
				throw new IllegalArgumentException("Invalid wave account");
			}
			var tier = WaveRules.find(difficulty);
			// Schema 1 accounts are migrated to schema 2 with progress and prize derived from the tier.
			if (schema == 1) {
				if (!Set.of("facil", "normal", "dificil").contains(difficulty)) throw new IllegalArgumentException("Invalid legacy tier");
				// For example, a legacy VICTORY account on a tier whose level is 3 gets cleared 3,
				// any other state restarts at 0, and the prize always comes from the tier.
				cleared = state.equals("VICTORY") || state.equals("PAID") ? tier.level : 0;
				rewardEmeralds = tier.emeralds; schema = 2;
			}
			// Whatever key find accepted is replaced by the tier's own id, so stored accounts
			// always hold the canonical id.
			difficulty = tier.id;
			preparation = preparation == null ? "" : preparation;
			// Parsing only validates the token; a malformed string throws IllegalArgumentException
			// and the parsed value is discarded.
			if (!preparation.isEmpty()) UUID.fromString(preparation);
			// Schemas 1 and 2 need a prize of at least 1 emerald, while schema 3 allows 0, as a
			// prepared run with reward 0 needs; a VICTORY or PAID account must have cleared at
			// least its tier level.
			if (cleared < 0 || cleared > 10 || rewardEmeralds < (schema < 3 ? 1 : 0)
					|| rewardEmeralds > 64 || (state.equals("VICTORY") || state.equals("PAID")) && cleared < tier.level) {
				throw new IllegalArgumentException("Invalid wave progression or prize");
			}
			// Copying makes the stored list immutable, so later edits to the caller's list cannot
			// change an account.
			salvage = salvage == null ? List.of() : List.copyOf(salvage);
			if (salvage.size() > 64) throw new IllegalArgumentException("Too many pending weapons");
		}

		/**
		 * Only an ACTIVE account may finish. A VICTORY raises cleared to at least the tier level,
		 * e.g. cleared 2 on a level 4 tier becomes 4, while FAILED and REFUNDED keep the old
		 * progress.
		 */
		public Entry finish(String state, String reason) {
			if (!this.state.equals("ACTIVE") || !Set.of("VICTORY", "FAILED", "REFUNDED").contains(state)) {
				throw new IllegalStateException("Invalid wave result transition");
			}
			int progress = state.equals("VICTORY")
					? Math.max(cleared, WaveRules.find(difficulty).level) : cleared;
			return new Entry(3, player, run, day, difficulty, state, true, reason,
					salvage, progress, rewardEmeralds, preparation);
		}

		public Entry returned() {
			return new Entry(3, player, run, day, difficulty, state, false, reason, salvage,
					cleared, rewardEmeralds, preparation);
		}

		/**
		 * Settles the account: VICTORY becomes PAID, other states stay, and salvage is emptied so
		 * pending turns false.
		 */
		public Entry paid() {
			return new Entry(3, player, run, day, difficulty,
					state.equals("VICTORY") ? "PAID" : state, false, reason, List.of(),
					cleared, rewardEmeralds, preparation);
		}

		public Entry salvage(List<String> items) {
			return new Entry(3, player, run, day, difficulty, state, returnPending, reason,
					items, cleared, rewardEmeralds, preparation);
		}

		/**
		 * True while a victory prize is unpaid or salvaged items still wait; either one blocks a
		 * new daily entry in available.
		 */
		public boolean pending() {
			return state.equals("VICTORY") || !salvage.isEmpty();
		}
	}

	private final Path directory;
	private final Map<UUID, Entry> entries = new HashMap<>();

	/**
	 * A file over 1 MiB, or one whose name differs from its entry's player UUID, throws
	 * IOException; an invalid entry throws from Entry's checks. Either way construction fails
	 * instead of skipping the file.
	 */
	public WaveLedger(Path directory) throws IOException {
		this.directory = directory;
		Files.createDirectories(directory);
		try (var paths = Files.list(directory)) {
			for (var p : paths.filter(f -> f.toString().endsWith(".json")).toList()) {
				if (Files.size(p) > 1048576) throw new IOException("Wave account exceeds size bound");
				Entry e = ArenaCombatLog.JSON.fromJson(Files.readString(p), Entry.class);
				if (e == null || !p.getFileName().toString().equals(e.player() + ".json")) {
					throw new IOException("Invalid wave account identity");
				}
				entries.put(e.player(), e);
			}
		}
	}

	public Entry get(UUID player) {
		return entries.get(player);
	}

	public List<Entry> entries() {
		return List.copyOf(entries.values());
	}

	/**
	 * The disk write comes first, so if it throws, the map keeps the previous entry for this
	 * player.
	 */
	public void save(Entry entry) throws IOException {
		ArenaFiles.atomic(directory.resolve(entry.player() + ".json"),
				(ArenaCombatLog.JSON.toJson(entry) + "\n").getBytes(StandardCharsets.UTF_8));
		entries.put(entry.player(), entry);
	}

	/**
	 * A player with no account may always enter; otherwise nothing may be pending, and WaveRules
	 * decides from the stored day, state and return flag.
	 */
	public boolean available(UUID id, long day) {
		Entry e = get(id);
		return e == null || !e.pending() && WaveRules.available(day, e.day(), e.state(), e.returnPending());
	}

	public int unlocked(UUID id) {
		var e = get(id);
		// A player without an account counts as having cleared 0 levels.
		return WaveRules.unlocked(e == null ? 0 : e.cleared());
	}

	/**
	 * Rejects unless the preparation belongs to this player, targets this difficulty level and is
	 * still QUEUED, the prior account is settled and not ACTIVE, and the level is unlocked.
	 * Progress carries over from the prior account, and the prize is the caller's reward, stored
	 * with the preparation token that recover matches against.
	 */
	public void reservePrepared(UUID player, UUID run, long day, WaveRules.Difficulty difficulty,
			WavePreparationState.Entry prepared, int reward) throws IOException {
		var prior = get(player);
		if (prepared == null || !prepared.player().equals(player) || prepared.level() != difficulty.level
				|| !prepared.state().equals("QUEUED") || prior != null && (prior.pending() || prior.returnPending()
				|| prior.state().equals("ACTIVE")) || difficulty.level > unlocked(player)) {
			throw new IOException("Invalid prepared wave entry");
		}
		save(new Entry(3, player, run, day, difficulty.id, "ACTIVE", true, "ENTRY_RESERVED",
				List.of(), prior == null ? 0 : prior.cleared(), reward, prepared.token().toString()));
	}

	/**
	 * Entry without a preparation: checks the daily slot, then the unlocked level, and stores the
	 * tier's standard emeralds under schema 2.
	 */
	public void reserve(UUID player, UUID run, long day, WaveRules.Difficulty difficulty) throws IOException {
		if (!available(player, day)) throw new IOException("Daily wave entry already reserved");
		if (difficulty == null || difficulty.level > unlocked(player)) throw new IOException("Wave level is locked");
		var prior = get(player);
		save(new Entry(2, player, run, day, difficulty.id, "ACTIVE", true, "ENTRY_RESERVED",
				List.of(), prior == null ? 0 : prior.cleared(), difficulty.emeralds));
	}
}
