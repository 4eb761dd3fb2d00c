/*
 * Handles the paid setup step before a wave run. A lobby player spends blaze powder per level and
 * popped chorus fruit per chosen risk, and a QUEUED entry is stored in WavePreparationState. tick
 * then enqueues queued players into WaveDefense or cancels stale entries, and gives back the
 * recorded costs for entries marked REFUND. started, terminal and recover move entries through
 * STARTED to SPENT or REFUND and keep per-day limits in the state's limits map: a paid/ key for
 * the one remunerated run and practice_day/ and practice_count/ keys for unpaid practice runs.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.official.MarketPriceCatalog;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class WavePreparation {
	public static final List<String> RISKS = List.of("reinforcements", "anchors", "runner", "pulses");
	public static final List<String> FAMILIES = List.of("general", "workshop", "supplies", "building");
	/**
	 * Guards initializeEconomy so the attachment is registered only once.
	 */
	private static boolean registered;

	private WavePreparation() {
	}

	public static Component text(String id, Object... args) {
		return Component.translatable("waves.braritec_rpg." + id, args);
	}

	public static void initializeEconomy() {
		if (registered) return;
		registered = true;
		// Registers snapshot and restore callbacks for the preparation state under the name
		// wave_preparation.
		EconomicAttachments.register("wave_preparation", new EconomicAttachments.Part(
				s -> WavePreparationState.get(s).snapshot(s),
				(s, t) -> WavePreparationState.get(s).restore(s, t)));
	}

	public static WavePreparationState.Entry entry(ServerPlayer p) {
		return WavePreparationState.get(p.level().getServer()).entries.get(p.getUUID());
	}

	/**
	 * QUEUED and REFUND both block a new payment: the first still waits for a run, the second for
	 * its refund.
	 */
	public static boolean pending(ServerPlayer p) {
		var e = entry(p);
		return e != null && Set.of("QUEUED", "REFUND").contains(e.state());
	}

	/**
	 * A run earns a prize only if no paid run was started today and today's ledger account, if
	 * any, was refunded or carries 0 emeralds; e.g. today's PAID account worth 4 emeralds makes
	 * this false.
	 */
	public static boolean remunerated(ServerPlayer p) {
		var s = WavePreparationState.get(p.level().getServer());
		long day = WaveDefense.today();
		var account = WaveDefense.account(p.getUUID());
		return s.limits.getOrDefault("paid/" + p.getUUID(), -1L) != day
				&& (account == null || account.day() != day || account.state().equals("REFUNDED")
						|| account.rewardEmeralds() == 0);
	}

	public static int practiceRemaining(ServerPlayer p) {
		var s = WavePreparationState.get(p.level().getServer());
		// The stored count only applies if practice_day is today, so a new day starts from 0; with
		// practicePerDay 3 and two runs used today, 1 remains.
		int used = s.limits.getOrDefault("practice_day/" + p.getUUID(), -1L) == WaveDefense.today()
				? s.limits.getOrDefault("practice_count/" + p.getUUID(), 0L).intValue() : 0;
		return Math.max(0, WaveExpeditionConfig.get(p.level().getServer()).practicePerDay() - used);
	}

	public static boolean available(ServerPlayer p) {
		var account = WaveDefense.account(p.getUUID());
		// Refuses while the ledger account still owes something, awaits return or is ACTIVE, then
		// needs either a remunerated slot or a practice run left.
		return (account == null || !account.pending() && !account.returnPending()
				&& !account.state().equals("ACTIVE")) && (remunerated(p) || practiceRemaining(p) > 0);
	}

	public static boolean ready(ServerPlayer p, WaveRules.Difficulty d) {
		var e = entry(p);
		// The risk count is checked against the current maxRisks, so a lower maxRisks loaded after
		// payment makes a queued entry not ready.
		return e != null && e.state().equals("QUEUED") && e.level() == d.level
				&& e.day() == WaveDefense.today()
				&& Integer.bitCount(e.risks()) <= WaveExpeditionConfig.get(p.level().getServer()).maxRisks();
	}

	public static int reward(ServerPlayer p) {
		var e = entry(p);
		if (e == null || !e.remunerated()) return 0;
		// The prize grows by bonusPerRiskPercent per risk and is capped at 64: a 10 emerald tier
		// with 2 risks and bonus 5 gives 10 * 110 / 100 = 11.
		return Math.min(64, WaveRules.find(Integer.toString(e.level())).emeralds
				* (100 + Integer.bitCount(e.risks())
				* WaveExpeditionConfig.get(p.level().getServer()).bonusPerRiskPercent()) / 100);
	}

	public static boolean pay(ServerPlayer p, int level, int risks, String family) {
		// The missing hostile difficulty is reported before the silent checks, so the player is
		// told why the payment failed.
		if (WaveDefense.ready() && !WaveDefense.hostileDifficulty()) {
			p.sendOverlayMessage(text("difficulty_required"));
			return false;
		}
		var server = p.level().getServer(); var cfg = WaveExpeditionConfig.get(server);
		// Every other refusal returns false without a message; risks must be a four-bit mask with
		// no more set bits than maxRisks.
		if (!WaveDefense.ready() || !ClassArena.lobby(p) || !ArenaJournal.canCapture(p)
				|| !ClassArena.authorized(p) || p.isCreative() || p.isSpectator() || !p.isAlive()
				|| level < 1 || level > WaveDefense.unlocked(p) || risks < 0 || risks > 15
				|| Integer.bitCount(risks) > cfg.maxRisks() || !FAMILIES.contains(family) || pending(p)
				|| !available(p) || PrivateRooms.reserved(p) && !PrivateRooms.preparingWaves(p)) return false;
		return EconomyJournal.runLobbyAttached(p, EconomyJournal.LobbyOperation.WAVE_ENTRY, () -> {
			// pending and available are checked again inside the operation, right before items are
			// taken.
			if (pending(p) || !available(p)) return false;
			var inventory = ProfessionTransaction.inventory(p);
			// Costs blazePerLevel times level, e.g. 2 * 3 = 6 powder for level 3 with the
			// defaults; chorus is taken only when at least one risk is set.
			if (!ProfessionTransaction.take(p, inventory, Items.BLAZE_POWDER, cfg.blazePerLevel() * level)) {
				return false;
			}
			if (Integer.bitCount(risks) > 0 && !ProfessionTransaction.take(p, inventory,
					Items.POPPED_CHORUS_FRUIT, cfg.chorusPerRisk() * Integer.bitCount(risks))) {
				return false;
			}
			CivicInventory.restore(p, inventory);
			// The amounts actually charged are stored so a refund returns exactly them. For a
			// practice run, practiceOrdinal is this run's number today, e.g. 3 per day with 3
			// remaining gives 3 - 3 + 1 = 1.
			WavePreparationState.get(server).set(new WavePreparationState.Entry(p.getUUID(), UUID.randomUUID(), level, risks,
					family, remunerated(p), "QUEUED", Optional.empty(), WaveDefense.today(),
					cfg.blazePerLevel() * level, cfg.chorusPerRisk() * Integer.bitCount(risks),
					remunerated(p) ? 0 : cfg.practicePerDay() - practiceRemaining(p) + 1));
			return true;
		});
	}

	/**
	 * An entry that is not QUEUED counts as missing consent. Paid runs claim today's paid/ slot;
	 * practice runs raise the count to at least this entry's ordinal, and max keeps a repeated
	 * call from counting twice.
	 */
	public static void started(ServerPlayer p, UUID run) {
		var s = WavePreparationState.get(p.level().getServer());
		var e = entry(p);
		if (e == null || !e.state().equals("QUEUED")) {
			throw new IllegalStateException("Missing paid consent");
		}
		s.set(e.start(run));
		if (e.remunerated()) {
			s.limits.put("paid/" + p.getUUID(), e.day());
		} else {
			long count = s.limits.getOrDefault("practice_day/" + p.getUUID(), -1L) == e.day()
					? s.limits.getOrDefault("practice_count/" + p.getUUID(), 0L) : 0;
			s.limits.put("practice_day/" + p.getUUID(), e.day());
			s.limits.put("practice_count/" + p.getUUID(), Math.max(count, e.practiceOrdinal()));
		}
		s.setDirty();
	}

	/**
	 * Only QUEUED entries are cancelled; the items come back later through tick's refund path.
	 */
	public static void cancel(ServerPlayer p) {
		var e = entry(p);
		if (e != null && e.state().equals("QUEUED")) {
			WavePreparationState.get(p.level().getServer()).set(e.status("REFUND"));
		}
	}

	/**
	 * Reconciles preparations with ledger accounts. A QUEUED entry whose token is in an account
	 * that was not refunded was admitted, so it becomes SPENT and its limit is counted; otherwise
	 * it is refunded, and an admitted but refunded run releases its limit. A STARTED entry is
	 * refunded only when its account says REFUNDED.
	 */
	public static void recover(MinecraftServer server) {
		var s = WavePreparationState.get(server);
		for (var e : List.copyOf(s.entries.values())) {
			var account = WaveDefense.account(e.player());
			if (e.state().equals("QUEUED")) {
				boolean admitted = account != null && account.preparation().equals(e.token().toString());
				if (admitted && !account.state().equals("REFUNDED")) {
					s.set(e.start(account.run()).status("SPENT"));
					restoreLimit(s, e);
				} else {
					s.set(e.status("REFUND"));
					if (admitted) releaseLimit(s, e);
				}
			} else if (e.state().equals("STARTED")) {
				if (account != null && account.preparation().equals(e.token().toString())
						&& account.state().equals("REFUNDED")) {
					s.set(e.status("REFUND")); releaseLimit(s, e);
				} else {
					s.set(e.status("SPENT")); restoreLimit(s, e);
				}
			}
		}
	}

	private static void restoreLimit(WavePreparationState s, WavePreparationState.Entry e) {
		if (e.remunerated()) s.limits.put("paid/" + e.player(), e.day());
		else {
			long previous = s.limits.getOrDefault("practice_day/" + e.player(), -1L) == e.day()
					? s.limits.getOrDefault("practice_count/" + e.player(), 0L) : 0;
			s.limits.put("practice_day/" + e.player(), e.day());
			s.limits.put("practice_count/" + e.player(), Math.max(previous, e.practiceOrdinal()));
		}
		s.setDirty();
	}

	/**
	 * Undoes one counted use, but only if it was counted for the entry's own day: the paid/ key is
	 * removed, or the practice count drops by one without going below 0.
	 */
	private static void releaseLimit(WavePreparationState s, WavePreparationState.Entry e) {
		if (e.remunerated() && s.limits.getOrDefault("paid/" + e.player(), -1L) == e.day()) {
			s.limits.remove("paid/" + e.player());
		} else if (!e.remunerated()
				&& s.limits.getOrDefault("practice_day/" + e.player(), -1L) == e.day()) {
			s.limits.computeIfPresent("practice_count/" + e.player(), (k, v) -> Math.max(0, v - 1));
		}
		s.setDirty();
	}

	public static void terminal(MinecraftServer server, UUID player, UUID run, boolean refund) {
		var s = WavePreparationState.get(server); var e = s.entries.get(player);
		// Changes nothing unless the stored entry is STARTED for this same run, so a call for
		// another run is ignored.
		if (e != null && e.run().filter(run::equals).isPresent() && e.state().equals("STARTED")) {
			s.set(e.status(refund ? "REFUND" : "SPENT"));
			if (refund) releaseLimit(s, e);
		}
	}

	public static void tick(MinecraftServer server) {
		// Does nothing until the economy journal is ready, and skips players it has locked.
		if (!EconomyJournal.ready()) return;
		boolean refunded = false;
		for (var p : server.getPlayerList().getPlayers()) {
		var e = entry(p);
		if (e == null || EconomyJournal.locked(p)) continue;
		if (e.state().equals("QUEUED")) {
			// A queued entry from a past day, or whose player is neither in the lobby nor engaged
			// in a wave, is moved to REFUND.
			if (e.day() != WaveDefense.today() || !ClassArena.lobby(p) && !WaveDefense.engaged(p)) cancel(p);
			else if (WaveDefense.ready() && ClassArena.lobby(p) && !PrivateRooms.reserved(p)
					&& !WaveDefense.queued(p) && WaveDefense.available(p)) {
				WaveDefense.enqueue(p, Integer.toString(e.level()));
			}
		} else if (!refunded && e.state().equals("REFUND") && ClassArena.lobby(p) && ArenaJournal.canCapture(p)) {
			WaveExpeditionConfig.get(server);
			refunded = EconomyJournal.runLobbyAttached(p, EconomyJournal.LobbyOperation.WAVE_REFUND, () -> {
				var current = entry(p);
				// The entry is read again inside the operation; a different token or a state other
				// than REFUND ends it without giving anything.
				if (current == null || !current.token().equals(e.token()) || !current.state().equals("REFUND")) return false;
				var inventory = ProfessionTransaction.inventory(p);
				// Gives back exactly blazePaid and chorusPaid as recorded at payment; the state
				// becomes REFUNDED only after every give succeeds.
				if (!ProfessionTransaction.give(p, inventory, new ItemStack(Items.BLAZE_POWDER, e.blazePaid()))
						|| Integer.bitCount(e.risks()) > 0 && !ProfessionTransaction.give(p, inventory,
						new ItemStack(Items.POPPED_CHORUS_FRUIT, e.chorusPaid()))) return false;
				CivicInventory.restore(p, inventory);
				WavePreparationState.get(server).set(e.status("REFUNDED"));
				p.sendOverlayMessage(text("refunded")); return true;
			});
			// At most one refund succeeds per tick.
		}
		}
	}

	/**
	 * Splits a prize of value emeralds between emeralds and the chosen family's goods; general,
	 * missing or unpriced families get only emeralds.
	 */
	public static List<ItemStack> prizes(ServerPlayer p, int value) {
		var e = entry(p);
		if (value < 1) return List.of();
		if (e == null || e.family().equals("general")) return List.of(new ItemStack(Items.EMERALD, value));
		// At most a quarter of the prize, and never more than 8 emeralds, is spent on goods, e.g.
		// value 20 gives budget 5.
		int budget = Math.min(8, value / 4);
		Item item = switch (e.family()) {
				case "workshop" -> Items.COPPER_INGOT;
				case "supplies" -> Items.BREAD;
				case "building" -> Items.STONE_BRICKS;
			default -> Items.AIR; };
		var price = MarketPriceCatalog.entry(item);
		if (price == null || price.price() < 1 || price.count() < 1) return List.of(new ItemStack(Items.EMERALD, value));
		// The catalog sells price.count items for price.price emeralds; budget 5 at 3 items for 2
		// emeralds buys 5 * 3 / 2 = 7, capped at 16.
		int count = Math.min(16, budget * price.count() / price.price());
		if (count < 1) return List.of(new ItemStack(Items.EMERALD, value));
		// Emeralds spent on the family items, rounded up.
		int spent = (count * price.price() + price.count() - 1) / price.count();
		// Continuing the example, spent = (14 + 2) / 3 = 5, so the player gets 15 emeralds and 7
		// items.
		return List.of(new ItemStack(Items.EMERALD, value - spent), new ItemStack(item, count));
	}
}
