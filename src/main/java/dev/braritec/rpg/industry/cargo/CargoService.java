/*
 * Runs the sealed-cargo trade between colony towns. A player seals a batch of goods in a wrapper
 * at one faction counter, may pay duty, and later hands the parcel in at the destination counter
 * for an emerald reward from that depot. Each action is priced into an immutable Quote, which
 * status rechecks against live state and apply carries out inside a ColonyCommerce or
 * EconomyJournal service call. Deliveries instead wait in the shared DELIVERIES map, and tick
 * advances them, cancelling on damage or change and letting nearby guards seize undeclared
 * parcels. clear must run when a server stops so its pending handovers and cursor are dropped.
 */
package dev.braritec.rpg.industry.cargo;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.finance.FinanceService;
import dev.braritec.rpg.official.MarketPriceCatalog;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.settlement.faction.FactionAffiliation;
import dev.braritec.rpg.settlement.faction.FactionCounter;
import dev.braritec.rpg.settlement.faction.NpcFaction;
import dev.braritec.rpg.settlement.justice.JusticeCase;
import dev.braritec.rpg.settlement.justice.JusticeConfig;
import dev.braritec.rpg.settlement.justice.JusticeEvidence;
import dev.braritec.rpg.settlement.justice.JusticeState;
import dev.braritec.rpg.settlement.justice.JusticeWitnesses;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Holds only static state; every public entry point takes the acting player and looks up the
 * server-wide ledgers through it.
 */
public final class CargoService {
    /**
     * SEAL creates a parcel and receipt, DECLARE pays duty later, DELIVER redeems at the
     * destination, OPEN unpacks for a recovery cost, SEIZE is not handled by apply, and RETIRE
     * closes a receipt without touching items.
     */
    public enum Operation { SEAL, DECLARE, DELIVER, OPEN, SEIZE, RETIRE }

    /**
     * Snapshot of a staffed counter; record equality over all five parts is what store() uses to
     * detect that the clerk, town, depot or place has changed.
     */
    public record Counter(String town, String depot, NpcFaction faction, Villager speaker, GlobalPos place) {}

    /**
     * Demand for one faction: the item, the batch size per parcel, the town stock ceiling that
     * stops further purchases, and the emerald reward per batch.
     */
    public record Wanted(Item item, int count, int goal, int reward) {}

    /**
     * Priced action awaiting confirmation; until is a game-time deadline after which status
     * answers "busy". Unused slots are -1 with empty stacks.
     */
    public record Quote(
            Operation operation,
            int slot,
            ItemStack before,
            int wrapSlot,
            ItemStack wrapBefore,
            CargoRecord receipt,
            Counter counter,
            long until
    ) {
        /**
         * Copies the stacks so later changes to the player's live inventory cannot alter the
         * snapshot that status compares against.
         */
        public Quote {
            before = before.copy();
            wrapBefore = wrapBefore.copy();
        }

        @Override
        public ItemStack before() {
            // Returns a fresh copy each time, so callers that shrink or edit the result leave the
            // quote unchanged.
            return before.copy();
        }

        @Override
        public ItemStack wrapBefore() {
            // Same copying rule as before(), for the wrapper snapshot taken at sealing time.
            return wrapBefore.copy();
        }
    }

    /** A parcel handover in progress; the health snapshots let any damage cancel it. */
    private static final class Delivery {
        /**
         * Copy of the confirmed quote with its deadline stretched to cover the whole handover.
         */
        final Quote quote;
        /**
         * Game time when the handover began; tick compares it with the configured handover length.
         */
        final long began;
        /**
         * Player health when the handover began; any later drop cancels the delivery in tick.
         */
        final float health;
        /**
         * Clerk health at the start, checked the same way as the player's.
         */
        final float npcHealth;
        /**
         * UUID of the guard who last issued a warning, or null while none is watching.
         */
        UUID guard;
        /**
         * Game time of the current guard's warning, -1 when no guard is watching; confiscation
         * happens warningTicks after it.
         */
        long warned = -1L;
        /**
         * Game time of the last progress message, -1 before the first one, so progress is shown
         * about once a second.
         */
        long lastNotice = -1L;

        /**
         * Takes the start time and both health values from the same moment the handover is
         * registered in confirm.
         */
        Delivery(ServerPlayer player, Quote quote) {
            this.quote = quote;
            this.began = clock(player);
            this.health = player.getHealth();
            this.npcHealth = quote.counter().speaker().getHealth();
        }
    }

    /**
     * Pending handovers, one per player. Weak keys let a discarded player object fall out of the
     * map, and confirm caps the map at 64 entries.
     */
    private static final Map<ServerPlayer, Delivery> DELIVERIES = new WeakHashMap<>();
    /**
     * Round-robin position per server for tick, so a server that checks only a few handovers each
     * tick reaches all of them over time.
     */
    private static final Map<MinecraftServer, Integer> CURSORS = new WeakHashMap<>();

    /**
     * Prefixes every key with the cargo namespace, so callers pass short keys such as
     * "status.busy" or "handover_begin".
     */
    public static MutableComponent text(String key, Object... values) {
        return Component.translatable("cargo.braritec_rpg." + key, values);
    }

    /**
     * True only when the player is in an economy-enabled view, has a connection that accepts
     * messages, is the live object registered for its UUID, is outside the arena lobby, and is not
     * mid-use of an item. Every action and each tick repeats this check.
     */
    public static boolean context(ServerPlayer player) {
        return EconomyRealm.playerView(player)
                && player.connection != null
                && player.connection.isAcceptingMessages()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && !ClassArena.lobby(player)
                && !player.isUsingItem();
    }

    /**
     * Returns null unless the villager is in the player's level, belongs to an enabled chartered
     * town with a valid faction, is accepted as staff by FactionCounter, and that town has a depot
     * store. The place is the store position, not the villager's.
     */
    public static Counter counter(ServerPlayer player, Villager villager) {
        if (!context(player) || villager == null || villager.level() != player.level()) return null;
        ColonyTown town = ColonyRuntime.town(villager);
        FactionAffiliation.Selection affiliation = FactionAffiliation.inspect(town);
        if (town == null
                || !town.charter.enabled()
                || affiliation.invalid()
                || affiliation.faction() == null
                || !FactionCounter.staff(player, town, villager, affiliation.faction())) return null;
        ColonyStore store = FactionCounter.store(player.level(), town);
        return store == null
                ? null
                : new Counter(town.charter.town(), store.id, affiliation.faction(), villager,
                        GlobalPos.of(player.level().dimension(), store.pos));
    }

    /**
     * Records the counter as a known visit, capped at the configured known-counter count, before
     * opening the menu. A failure in either step becomes a recovery message rather than an
     * exception.
     */
    public static void openMerchant(ServerPlayer player, Villager villager) {
        if (!context(player)) {
            player.sendOverlayMessage(text("survival_context"));
            return;
        }

        Counter counter = counter(player, villager);
        // Refuses while another container is open or an item is held on the cursor, so the menu
        // never opens over a pending drag.
        if (counter == null || player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) {
            player.sendOverlayMessage(text("counter_unavailable"));
            return;
        }

        try {
            CargoConfig config = CargoConfig.get(player.level().getServer()).orElse(null);
            if (config != null) {
                CargoDirectory.get(player.level().getServer()).observed(player.getUUID(),
                        new CargoDirectory.Visit(counter.town(), counter.faction().id,
                                CivicRuntime.identity(villager).fullName(), counter.place()), config.knownCounters());
            }
            // Opening the menu with the clerk makes it a counter session.
            CargoMenu.open(player, villager);
        } catch (RuntimeException recovery) {
            player.sendOverlayMessage(text("recovery"));
        }
    }

    /**
     * Opens the cargo menu without a clerk, for handling parcels already in the inventory. Outside
     * context the player gets a message; with another menu open or an item on the cursor nothing
     * happens.
     */
    public static void openParcel(ServerPlayer player) {
        if (!context(player)) {
            player.sendOverlayMessage(text("survival_context"));
            return;
        }
        if (player.containerMenu == player.inventoryMenu && player.inventoryMenu.getCarried().isEmpty()) CargoMenu.open(player, null);
    }

    /**
     * Filters the player's remembered counters down to valid destinations: another town in the
     * player's dimension whose charter is enabled, lies in that same dimension, and is still
     * affiliated with the faction recorded at the visit. Returns an empty list when there is no
     * source counter.
     */
    public static List<CargoDirectory.Visit> destinations(ServerPlayer player, Counter source) {
        if (source == null) return List.of();
        ColonyState state = ColonyState.get(player.level().getServer());
        return CargoDirectory.get(player.level().getServer()).visits(player.getUUID()).stream()
                .filter(visit -> {
                    ColonyTown town = state.town(visit.town());
                    FactionAffiliation.Selection affiliation = FactionAffiliation.inspect(town);
                    return !visit.town().equals(source.town())
                            && visit.counter().dimension().equals(player.level().dimension())
                            && town != null
                            && town.charter.enabled()
                            && town.charter.dimension().equals(player.level().dimension().identifier().toString())
                            && !affiliation.invalid()
                            && affiliation.faction() != null
                            && affiliation.faction().id.equals(visit.faction());
                })
                .toList();
    }

    /**
     * Each faction wants one fixed item with its own batch and goal settings. The reward scales
     * the catalogue price to the batch and applies buyPercent, truncating at each step; for a
     * price of 3 per 2 items, a batch of 16 and 75 percent: 3*16=48, 48/2=24, 24*75/100=18. A
     * reward that truncates to 0 becomes 1.
     */
    public static Wanted wanted(ServerPlayer player, String faction) {
        CargoConfig.Needs tuning = CargoConfig.get(player.level().getServer()).orElse(CargoConfig.DEFAULT).needs();
        // An unknown faction id throws here rather than returning null.
        NpcFaction resolved = NpcFaction.byId(faction).orElseThrow();
        Item item = switch (resolved) {
            case WOODLAND -> Items.IRON_INGOT;
            case HEARTH -> Items.COAL;
            case ARCHIVES -> Items.BOOK;
        };
        int count = resolved == NpcFaction.WOODLAND ? tuning.ironBatch()
                : resolved == NpcFaction.HEARTH ? tuning.fuelBatch() : tuning.bookBatch();
        int goal = resolved == NpcFaction.WOODLAND ? tuning.ironGoal()
                : resolved == NpcFaction.HEARTH ? tuning.fuelGoal() : tuning.bookGoal();
        MarketPriceCatalog.Entry price = MarketPriceCatalog.entry(item);
        // A missing catalogue entry makes this throw, and callers such as status and sealQuote do
        // not catch it.
        if (price == null) throw new IllegalStateException("No current commodity price");
        return new Wanted(item, count, goal, Math.max(1, price.price() * count / price.count() * tuning.buyPercent() / 100));
    }

    // Charcoal is accepted wherever coal is wanted.
    private static boolean matches(Wanted wanted, ItemStack stack) {
        return stack.is(wanted.item())
                || wanted.item() == Items.COAL && stack.is(Items.CHARCOAL);
    }

    /**
     * Counts charcoal toward coal demand so the stock ceiling agrees with matches().
     */
    private static int stock(ColonyTown town, Wanted wanted) {
        return town.count(wanted.item()) + (wanted.item() == Items.COAL ? town.count(Items.CHARCOAL) : 0);
    }

    /**
     * Lists main-inventory slots 0 to 35 that are unlocked and hold at least one full batch of the
     * wanted item as an ordinary stack. A null visit gives an empty list.
     */
    public static List<Integer> goods(ServerPlayer player, CargoDirectory.Visit visit) {
        if (visit == null) return List.of();
        Wanted wanted = wanted(player, visit.faction());
        ArrayList<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (CivicRuntime.platform().unlocked(player, slot)
                    && matches(wanted, stack)
                    && stack.getCount() >= wanted.count()
                    && ColonyTown.ordinary(stack)) slots.add(slot);
        }
        return List.copyOf(slots);
    }

    /**
     * Returns the first unlocked main-inventory slot holding a wrapper that CargoStacks accepts,
     * or -1 when there is none. sealQuote always uses this first match.
     */
    public static int wrapper(ServerPlayer player) {
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (CivicRuntime.platform().unlocked(player, slot) && CargoStacks.wrapperAllowed(stack)) return slot;
        }
        return -1;
    }

    /**
     * Lists unlocked slots holding any stack that carries a parcel id, whether or not the ledger
     * still knows it.
     */
    public static List<Integer> parcels(ServerPlayer player) {
        ArrayList<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            if (CivicRuntime.platform().unlocked(player, slot)
                    && CargoStacks.id(player.getInventory().getItem(slot)).isPresent()) slots.add(slot);
        }
        return List.copyOf(slots);
    }

    /**
     * Resolves a slot to its ledger receipt through the parcel id on the stack; gives null for an
     * out-of-range slot, a stack without an id, or an id the ledger no longer holds.
     */
    public static CargoRecord receipt(ServerPlayer player, int slot) {
        if (slot < 0 || slot >= 36) return null;
        return CargoStacks.id(player.getInventory().getItem(slot))
                .flatMap(id -> CargoState.get(player.level().getServer()).receipt(id))
                .orElse(null);
    }

    /**
     * Uses overworld game time so deadlines and day budgets agree whichever dimension the player
     * is in.
     */
    public static long clock(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * Players whose reputation in the counter's town reaches negotiationReputation pay
     * negotiatedPercent instead of dutyPercent. For a reward of 18: 18*10/100=1 at ten percent,
     * 18*5/100=0 at five percent, raised to the minimum of 1.
     */
    public static int duty(ServerPlayer player, Counter counter, int reward, CargoConfig config) {
        boolean negotiated = FactionAffiliation.reputation(player, counter.town()) >= config.negotiationReputation();
        return Math.max(1, reward * (negotiated ? config.negotiatedPercent() : config.dutyPercent()) / 100);
    }

    /**
     * Computes the counter's base duty first, then lets DiplomacyService adjust it for the pair of
     * towns.
     */
    public static int routeDuty(ServerPlayer player, Counter source, String destinationTown, int reward, CargoConfig config) {
        return DiplomacyService.duty(player, source.town(), destinationTown, duty(player, source, reward, config));
    }

    // Only resolves while the same clerk still staffs the same counter.
    private static ColonyStore store(ServerPlayer player, Counter expected) {
        // Rebuilding the counter from the same clerk repeats every check in counter(), so a clerk
        // who moved, lost staff status or changed faction makes this return null.
        Counter current = counter(player, expected == null ? null : expected.speaker());
        if (current == null || !current.equals(expected)) return null;
        ColonyTown town = ColonyState.get(player.level().getServer()).town(expected.town());
        return town == null ? null : town.stores.get(expected.depot());
    }

    /**
     * Counts only ordinary stacks, so the same filter holds in take().
     */
    private static int count(ColonyStore store, Item item) {
        return store.items.stream().filter(stack -> stack.is(item) && ColonyTown.ordinary(stack)).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Checks the full amount before removing anything, so the store is never partly drained: it
     * returns null when count is below 1 or stock is short. With stacks of 40 and 30 and a count
     * of 50, it removes 40 then 10 and leaves 20 in the second stack.
     */
    private static List<ItemStack> take(ColonyStore store, Item item, int count) {
        if (count < 1 || count(store, item) < count) return null;
        ArrayList<ItemStack> removed = new ArrayList<>();
        for (ItemStack stack : store.items) {
            if (count <= 0 || !stack.is(item) || !ColonyTown.ordinary(stack)) continue;
            int amount = Math.min(count, stack.getCount());
            removed.add(stack.copyWithCount(amount));
            stack.shrink(amount);
            count -= amount;
        }
        return List.copyOf(removed);
    }

    // Tries the additions on a copy of the store so the real one stays untouched.
    private static boolean fits(ColonyStore store, List<ItemStack> additions) {
        ColonyStore copy = new ColonyStore(store.id, store.pos);
        // Copies all 27 store slots so put() can act on the copy.
        for (int slot = 0; slot < 27; slot++) copy.items.set(slot, store.items.get(slot).copy());
        // Adds each stack in order and stops at the first that does not fit, so several additions
        // are tested together rather than one at a time.
        return additions.stream().allMatch(copy::put);
    }

    /**
     * Dry run of a quote, returning a short key that confirm shows as "status.<key>". Only "ready"
     * allows apply. The same check runs when confirming, again inside apply, in every delivery
     * tick, and during confiscation, so it must stay free of lasting side effects.
     */
    public static String status(ServerPlayer player, Quote quote) {
        if (quote == null || !context(player) || clock(player) > quote.until() || !EconomyJournal.ready()) return "busy";
        if (quote.operation() == Operation.RETIRE) {
            // Compares object identity with the ledger entry, so a receipt replaced since the
            // quote was made, even with equal fields, is reported as changed.
            if (quote.receipt() == null || quote.receipt().stage() != 0
                    || !quote.receipt().owner().equals(player.getUUID())
                    || CargoState.get(player.level().getServer()).receipt(quote.receipt().id()).orElse(null) != quote.receipt()) return "changed";
            return "ready";
        }
        // Every operation except RETIRE needs the quoted slot to be unlocked and still exactly
        // match the stack captured in the quote.
        if (quote.slot() < 0
                || quote.slot() >= 36
                || !CivicRuntime.platform().unlocked(player, quote.slot())
                || !ItemStack.matches(player.getInventory().getItem(quote.slot()), quote.before())) return "changed";

        CargoConfig config = CargoConfig.get(player.level().getServer()).orElse(null);
        CargoState ledger = CargoState.get(player.level().getServer());
        CargoRecord receipt = quote.receipt();
        // OPEN and RETIRE stay available with cargo disabled, so players can still recover or
        // close parcels they already hold.
        if ((quote.operation() != Operation.OPEN && quote.operation() != Operation.RETIRE) && (config == null || !config.enabled())) return "disabled";

        if (quote.operation() == Operation.SEAL) {
            // The wrapper must be in a different unlocked slot, unchanged since quoting, and still
            // an allowed wrapper.
            if (quote.wrapSlot() < 0 || quote.wrapSlot() >= 36 || quote.wrapSlot() == quote.slot()
                    || !CivicRuntime.platform().unlocked(player, quote.wrapSlot())
                    || !ItemStack.matches(player.getInventory().getItem(quote.wrapSlot()), quote.wrapBefore())
                    || !CargoStacks.wrapperAllowed(quote.wrapBefore())) return "wrapping";
            // config is non-null here, because a missing config already returned "disabled" for
            // SEAL.
            if (ledger.active(player.getUUID()) >= config.activePerPlayer()) return "active_limit";
            if (!ledger.capacity(config.receipts())) return "receipt_capacity";
            ColonyTown destinationTown = ColonyState.get(player.level().getServer()).town(receipt.route().destination());
            FactionAffiliation.Selection affiliation = FactionAffiliation.inspect(destinationTown);
            if (destinationTown == null || !destinationTown.charter.enabled()
                    || affiliation.invalid() || affiliation.faction() == null) return "destination_changed";
            Wanted wanted = wanted(player, affiliation.faction().id);
            // Rebuilds the item from the receipt's registry id and checks it against current
            // demand, so a faction change at the destination or a new batch size since quoting
            // stops the seal.
            if (!matches(wanted, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(receipt.terms().item())))
                    ) || receipt.terms().count() != wanted.count()
                    || stock(destinationTown, wanted) + wanted.count() > wanted.goal()) return "no_demand";
            // Recomputing the digest from the quoted stacks ties the new receipt to exactly the
            // goods and wrapper it was priced for.
            if (!digestForSeal(player, quote).equals(receipt.digest())) return "changed";
        } else {
            // Every other operation needs the receipt to still be the ledger's current instance
            // and the quoted parcel stack to match it for this player.
            if (ledger.receipt(receipt.id()).orElse(null) != receipt || !CargoStacks.matches(player, quote.before(), receipt)) return "invalid_receipt";
        }

        if (quote.operation() == Operation.OPEN) {
            // Opening needs enough bank balance for the recovery cost, plus room for every
            // unpacked stack once the parcel slot is emptied on the inventory list.
            int recoveryCost = FinanceService.recoveryCost(player, receipt);
            if (CivicState.get(player.level().getServer()).balance(player.getStringUUID()) < recoveryCost) return "insurance_balance";
            List<ItemStack> inventory = ProfessionTransaction.inventory(player);
            inventory.set(quote.slot(), ItemStack.EMPTY);
            for (ItemStack contained : CargoStacks.unpacked(quote.before())) {
                if (!ProfessionTransaction.give(player, inventory, contained)) return "inventory_full";
            }
            return "ready";
        }

        Counter counter = quote.counter();
        ColonyStore depot = store(player, counter);
        if (depot == null) return "counter_unavailable";
        ColonyTown sourceTown = ColonyState.get(player.level().getServer()).town(counter.town());
        // Locked colony commits or commerce for the source town, or a depot that no longer matches
        // its town, count as busy rather than failures.
        if (ColonyCommit.locked(player.level().getServer(), counter.town())
                || ColonyCommerce.locked(player.level().getServer(), counter.town())
                || !ColonyCommit.coherent(player.level(), sourceTown, List.of(depot.pos))) return "busy";
        if (quote.operation() == Operation.SEAL || quote.operation() == Operation.DECLARE) {
            // Sealing or declaring works at either end of the route.
            if (!counter.town().equals(receipt.route().source()) && !counter.town().equals(receipt.route().destination())) return "wrong_counter";
            if (quote.operation() == Operation.DECLARE && receipt.declared()) return "already_declared";
            // Duty is charged when declaring, and also when sealing an already declared receipt;
            // here the emeralds are only checked for and the depot is checked for room.
            if (quote.operation() == Operation.DECLARE || receipt.declared()) {
                List<ItemStack> inventory = ProfessionTransaction.inventory(player);
                if (!ProfessionTransaction.take(player, inventory, Items.EMERALD, receipt.terms().duty())) return "duty_missing";
                if (!fits(depot, List.of(new ItemStack(Items.EMERALD, receipt.terms().duty())))) return "counter_full";
            }
            return "ready";
        }
        if (quote.operation() != Operation.DELIVER) return "changed";
        // Delivery needs the parcel in the selected hotbar slot and unchanged, which tick also
        // checks every time it runs.
        if (player.getInventory().getSelectedSlot() != quote.slot()
                || !ItemStack.matches(player.getMainHandItem(), quote.before())) return "hold_parcel";
        if (!counter.town().equals(receipt.route().destination()) || !counter.place().dimension().equals(receipt.route().to().dimension())) {
            return "wrong_counter";
        }
        // Demand is re-read for the delivering counter's faction. The first unpacked stack must
        // still match it, and the receiving town must stay at or under its goal after the batch
        // arrives.
        Wanted wanted = wanted(player, counter.faction().id);
        List<ItemStack> contained = CargoStacks.contents(quote.before());
        if (contained.size() != 2 || !matches(wanted, contained.getFirst())
                || stock(sourceTown, wanted) + receipt.terms().count() > wanted.goal()) return "no_demand";
        // The reward comes from emeralds already in the depot, not from the bank.
        if (count(depot, Items.EMERALD) < receipt.terms().reward()) return "funds_missing";
        // The purchase budget is per town and per day, with the day taken as game time divided by
        // 24000; at time 50000 that is day 2.
        if (ledger.remaining(counter.town(), clock(player) / 24000L, config.purchasesPerTownDay()) < receipt.terms().reward()) return "budget";
        if (!fits(depot, List.of(contained.getFirst()))) return "counter_full";
        // Stops the credit that would overflow the owner's long balance.
        if (CivicState.get(player.level().getServer()).balance(receipt.owner().toString())
                > Long.MAX_VALUE - receipt.terms().reward()) return "bank_full";
        return "ready";
    }

    /**
     * Digests the goods cut to the batch size and a single wrapper, the same shape that sealQuote
     * digested.
     */
    private static String digestForSeal(ServerPlayer player, Quote quote) {
        return CargoStacks.digest(player, List.of(
                quote.before().copyWithCount(quote.receipt().terms().count()),
                quote.wrapBefore().copyWithCount(1)));
    }

    /**
     * Builds a stage-0 receipt with a random id, the route between the two counters, the current
     * demand terms and route duty, and a digest of one batch plus one wrapper. It returns null on
     * missing config, counter, visit or wrapper, an out-of-range slot, or a stack that is not a
     * full ordinary batch. The quote lasts 200 ticks.
     */
    public static Quote sealQuote(ServerPlayer player, Counter source, CargoDirectory.Visit visit, int slot, boolean declared) {
        CargoConfig config = CargoConfig.get(player.level().getServer()).orElse(null);
        int wrapper = wrapper(player);
        if (config == null || source == null || visit == null || wrapper < 0 || slot < 0 || slot >= 36) return null;
        Wanted wanted = wanted(player, visit.faction());
        ItemStack stack = player.getInventory().getItem(slot);
        if (!matches(wanted, stack) || stack.getCount() < wanted.count()
                || !ColonyTown.ordinary(stack)) return null;
        ItemStack wrap = player.getInventory().getItem(wrapper);
        CargoRecord.Route route = new CargoRecord.Route(source.town(), visit.town(), source.place(), visit.counter());
        CargoRecord.Terms terms = new CargoRecord.Terms(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                wanted.count(), wanted.reward(), routeDuty(player, source, visit.town(), wanted.reward(), config));
        CargoRecord receipt = new CargoRecord(UUID.randomUUID(), player.getUUID(), player.getName().getString(), route,
                terms, CargoStacks.digest(player, List.of(stack.copyWithCount(wanted.count()), wrap.copyWithCount(1))),
                declared, 0, clock(player), 0, Optional.empty());
        return new Quote(Operation.SEAL, slot, stack, wrapper, wrap, receipt, source, clock(player) + 200L);
    }

    /**
     * Any operation is allowed for a stage-0 receipt; stage 4 or 5 receipts can only be opened.
     * Nothing is checked here beyond that, and status does the rest of the checking.
     */
    public static Quote parcelQuote(ServerPlayer player, Counter counter, int slot, Operation operation) {
        CargoRecord receipt = receipt(player, slot);
        if (receipt == null
                || receipt.stage() != 0 && !((receipt.stage() == 4 || receipt.stage() == 5) && operation == Operation.OPEN)) return null;
        return new Quote(operation, slot, player.getInventory().getItem(slot), -1, ItemStack.EMPTY, receipt, counter, clock(player) + 200L);
    }

    /**
     * A retirement has no slot or counter; status validates only receipt ownership, stage and
     * ledger identity.
     */
    public static Quote retirement(ServerPlayer player, CargoRecord receipt) {
        return new Quote(Operation.RETIRE, -1, ItemStack.EMPTY, -1, ItemStack.EMPTY, receipt, null, clock(player) + 200L);
    }

    /**
     * Rejects quotes from a stale menu or while a handover is already pending for the player, then
     * rechecks status. The container is closed before any change so the menu cannot act on the
     * altered inventory.
     */
    public static boolean confirm(CargoMenu menu, Quote quote) {
        ServerPlayer player = menu.owner();
        if (player.containerMenu != menu || !menu.stillValid(player) || DELIVERIES.containsKey(player)) return false;
        String status = status(player, quote);
        if (!status.equals("ready")) {
            player.sendOverlayMessage(text("status." + status));
            return false;
        }
        player.closeContainer();
        if (quote.operation() == Operation.DELIVER) {
            CargoConfig config = CargoConfig.get(player.level().getServer()).orElseThrow();
            // Caps the number of pending handovers across all servers.
            if (DELIVERIES.size() >= 64) {
                player.sendOverlayMessage(text("busy"));
                return false;
            }
            Quote delivery = new Quote(quote.operation(), quote.slot(), quote.before(), quote.wrapSlot(),
                    quote.wrapBefore(), quote.receipt(), quote.counter(), clock(player) + config.handoverTicks() + 400L);
            DELIVERIES.put(player, new Delivery(player, delivery));
            // Marking the clerk as trading and stopping its navigation keeps it in place, and tick
            // later compares its health against the snapshot.
            quote.counter().speaker().setTradingPlayer(player);
            quote.counter().speaker().getNavigation().stop();
            player.sendOverlayMessage(text("handover_begin", config.handoverTicks() / 20));
            return true;
        }

        BooleanSupplier application = () -> apply(player, quote);
        // OPEN and RETIRE run through the economy journal with the finances scope, because they
        // may charge recovery costs and need no counter; every other operation runs as town
        // commerce at the quote's counter.
        boolean accepted = quote.operation() == Operation.OPEN || quote.operation() == Operation.RETIRE
                ? EconomyJournal.runAttached(List.of(player), "cargo_open", Set.of("sealed_cargo", "finances"), application)
                : ColonyCommerce.service(player, quote.counter().town(), Set.of("sealed_cargo"), application);
        player.sendOverlayMessage(text(accepted ? "saving" : "view_changed"));
        return accepted;
    }

    /**
     * Runs inside the service call, so it rechecks status first. Every change is made on the
     * working inventory list, which is written back by CivicInventory.restore only when the whole
     * operation reached the end.
     */
    private static boolean apply(ServerPlayer player, Quote quote) {
        if (!status(player, quote).equals("ready")) return false;
        CargoState state = CargoState.get(player.level().getServer());
        CargoRecord receipt = quote.receipt();
        List<ItemStack> inventory = ProfessionTransaction.inventory(player);
        ItemStack heldBefore = quote.slot() < 0 ? ItemStack.EMPTY : inventory.get(quote.slot());
        // Resolved again rather than taken from the quote, so the same-clerk check in store()
        // applies; it is null for retirement quotes.
        ColonyStore referenceDepot = quote.counter() == null ? null : store(player, quote.counter());

        if (quote.operation() == Operation.RETIRE) {
            // Stage 4 with a "retired" closing at the player's position.
            if (!state.replace(receipt, receipt.finish(4,
                    new CargoRecord.Closing(player.getUUID(), "retired",
                            GlobalPos.of(player.level().dimension(), player.blockPosition()))))) return false;
        } else if (quote.operation() == Operation.SEAL) {
            CargoConfig config = CargoConfig.get(player.level().getServer()).orElseThrow();
            heldBefore.shrink(receipt.terms().count());
            inventory.get(quote.wrapSlot()).shrink(1);
            // A receipt declared at sealing pays its duty into the depot as part of the seal.
            if (receipt.declared() && (!ProfessionTransaction.take(player, inventory, Items.EMERALD, receipt.terms().duty())
                    || !referenceDepot.put(new ItemStack(Items.EMERALD, receipt.terms().duty())))) return false;
            // The parcel is added to the inventory before the ledger entry, which is bounded by
            // the per-player and total receipt limits.
            if (!ProfessionTransaction.give(player, inventory, CargoStacks.seal(receipt.id(), quote.before().copyWithCount(receipt.terms().count()),
                    quote.wrapBefore())) || !state.add(receipt, config.activePerPlayer(), config.receipts())) return false;
        } else if (quote.operation() == Operation.DECLARE) {
            if (!ProfessionTransaction.take(player, inventory, Items.EMERALD, receipt.terms().duty())
                    || !referenceDepot.put(new ItemStack(Items.EMERALD, receipt.terms().duty()))
                    || !state.replace(receipt, receipt.declare())) return false;
        } else if (quote.operation() == Operation.OPEN) {
            // Charges the recovery cost checked in status before unpacking.
            if (!FinanceService.recoverPhysical(player, receipt)) return false;
            inventory.set(quote.slot(), ItemStack.EMPTY);
            for (ItemStack contained : CargoStacks.unpacked(quote.before())) {
                if (!ProfessionTransaction.give(player, inventory, contained)) return false;
            }
            // Stage 2, recorded as opened where the player stands.
            if (!state.replace(receipt, receipt.finish(2,
                    new CargoRecord.Closing(player.getUUID(), "opened",
                            GlobalPos.of(player.level().dimension(), player.blockPosition()))))) return false;
        } else if (quote.operation() == Operation.DELIVER) {
            CargoConfig config = CargoConfig.get(player.level().getServer()).orElseThrow();
            List<ItemStack> contained = CargoStacks.unpacked(quote.before());
            inventory.set(quote.slot(), ItemStack.EMPTY);
            // Order: take the reward from the depot, store the first unpacked stack there, return
            // the second to the player, credit the owner's bank, spend from the town's daily
            // budget, and close the receipt at stage 1.
            if (take(referenceDepot, Items.EMERALD, receipt.terms().reward()) == null || !referenceDepot.put(contained.getFirst())
                    || !ProfessionTransaction.give(player, inventory, contained.get(1))
                    || !CivicState.get(player.level().getServer()).credit(receipt.owner().toString(), receipt.terms().reward())
                    || !state.spend(quote.counter().town(), clock(player) / 24000L, receipt.terms().reward(), config.purchasesPerTownDay())
                    || !state.replace(receipt, receipt.finish(1,
                            new CargoRecord.Closing(player.getUUID(), "delivered", quote.counter().place())))) return false;
            // Trading evidence is counted once per source and destination pair; the activity copy
            // is stored only when this route is new.
            if (ProfessionWork.ready()) {
                CompoundTag activity = ProfessionWork.activity(player).copy();
                if (ProfessionEvidence.first(activity, Profession.TRADING,
                        "physical_cargo_route:" + receipt.route().source() + ":" + receipt.route().destination())) {
                    ProfessionMasteryData professions = ProfessionEvidence.stage(player, Profession.TRADING,
                            "physical_cargo_route", 4, 1, activity);
                    ProfessionWork.store(player, professions, activity);
                }
            }
        } else return false;

        CivicInventory.restore(player, inventory);
        // Marks colony data dirty because the depot's contents have changed.
        if (referenceDepot != null) ColonyState.get(player.level().getServer()).setDirty();
        return true;
    }

    // Nearest guard of an unowned natural town who can see an undeclared parcel in hand.
    private static Villager inspector(ServerPlayer player, Quote quote) {
        // Declared parcels, or a parcel no longer exactly in the main hand, never draw inspection.
        if (quote.receipt().declared() || !ItemStack.matches(player.getMainHandItem(), quote.before())) return null;
        ColonyTown town = ColonyState.get(player.level().getServer()).town(quote.counter().town());
        if (town == null
                || !town.charter.owner().equals("00000000-0000-0000-0000-000000000000")
                || !town.charter.origin().equals("natural")
                || town.number("under_attack") > 0) return null;
        // Looks within 6 blocks for awake, adult, unmounted guards of this town with line of sight
        // and a permitted position. Only the first 8 matches are ranked, and the closest of those
        // wins.
        return player.level().getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(6.0),
                        villager -> villager.isAlive() && !villager.isBaby() && !villager.isSleeping() && !villager.isPassenger()
                                && CivicRuntime.identity(villager).role() == CivicRole.GUARD
                                && ColonyRuntime.town(villager) == town
                                && villager.hasLineOfSight(player)
                                && ColonyRuntime.permitted(player.level(), town, villager.blockPosition(), false))
                .stream()
                .limit(8)
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Removes the entry only if it still maps to this delivery, and frees the clerk only if it is
     * still trading with this player.
     */
    private static void release(ServerPlayer player, Delivery delivery) {
        DELIVERIES.remove(player, delivery);
        Villager counter = delivery.quote.counter().speaker();
        if (counter.getTradingPlayer() == player) counter.setTradingPlayer(null);
    }

    /**
     * Skips the message for a disconnected player.
     */
    private static void cancel(ServerPlayer player, Delivery delivery) {
        release(player, delivery);
        if (!player.hasDisconnected()) player.sendOverlayMessage(text("handover_cancelled"));
    }

    /**
     * Runs as town commerce, and adds the justice scope when justice is enabled and its state is
     * available. Inside the service it checks again that the same guard still sees the parcel and
     * that the quote is still ready.
     */
    private static boolean confiscate(ServerPlayer player, Delivery delivery, Villager guard) {
        Quote quote = delivery.quote;
        boolean law = JusticeConfig.get(player.level().getServer()).filter(JusticeConfig::enabled).isPresent()
                && JusticeState.available(player.level().getServer()).isPresent();
        return ColonyCommerce.service(player, quote.counter().town(),
                law ? Set.of("sealed_cargo", "justice") : Set.of("sealed_cargo"), () -> {
                    if (!context(player) || player.containerMenu != player.inventoryMenu
                            || inspector(player, quote) != guard || !status(player, quote).equals("ready")) return false;
                    ColonyStore depot = store(player, quote.counter());
                    List<ItemStack> contained = CargoStacks.unpacked(quote.before());
                    // Gives up unless the parcel unpacks into exactly two stacks and the depot has
                    // room for the first.
                    if (depot == null || contained.size() != 2 || !fits(depot, List.of(contained.getFirst()))) return false;
                    List<ItemStack> inventory = ProfessionTransaction.inventory(player);
                    inventory.set(quote.slot(), ItemStack.EMPTY);
                    // The first stack goes to the depot and the second back to the player. The
                    // receipt closes at stage 3 with the guard's lineage as closer.
                    if (!depot.put(contained.getFirst()) || !ProfessionTransaction.give(player, inventory, contained.get(1))
                            || !CargoState.get(player.level().getServer()).replace(quote.receipt(),
                            quote.receipt().finish(3, new CargoRecord.Closing(CivicRuntime.lineage(guard), "seized", quote.counter().place())))) return false;
                    if (law) {
                        try {
                            JusticeState justice = JusticeState.get(player.level().getServer());
                            // Evidence is keyed by the receipt id, so a second recording for the
                            // same parcel is refused by record, and the new case is closed
                            // straight away with restitution.
                            JusticeEvidence evidence = new JusticeEvidence("seized/" + quote.receipt().id(), "seized",
                                    quote.counter().town(), player.getUUID(), player.getName().getString(), true,
                                    guard.getUUID(), JusticeWitnesses.name(guard), quote.counter().place(),
                                    List.of(new JusticeEvidence.Witness(guard.getUUID(), JusticeWitnesses.name(guard))),
                                    0, quote.receipt().id().toString(), clock(player), 0.0D);
                            if (justice.record(evidence)) {
                                JusticeCase record = justice.event(evidence.event());
                                justice.replace(record, record.close(2, "restitution", clock(player)));
                            }
                        } catch (RuntimeException invalid) {
                            // Rethrows any justice failure as an IllegalStateException that keeps
                            // the cause, so a failed record does not count as a successful
                            // seizure.
                            throw new IllegalStateException("Witnessed cargo seizure awaits a valid civic ledger", invalid);
                        }
                    }
                    CivicInventory.restore(player, inventory);
                    ColonyState.get(player.level().getServer()).setDirty();
                    return true;
                });
    }

    /**
     * Handles only this server's handovers, at most inspectionsPerTick (4 without config) each
     * tick, starting from the stored cursor. With 5 pending and a quota of 4, a cursor of 0
     * handles entries 0 to 3 and stores 4; the next tick handles 4, 0, 1, 2 and stores 3.
     */
    public static void tick(MinecraftServer server) {
        List<Map.Entry<ServerPlayer, Delivery>> relevant = DELIVERIES.entrySet().stream()
                .filter(entry -> entry.getKey().level().getServer() == server)
                .toList();
        if (relevant.isEmpty()) return;

        CargoConfig config = CargoConfig.get(server).orElse(null);
        int quota = config == null ? 4 : config.inspectionsPerTick();
        // Round-robin over pending handovers, a limited number per tick.
        int start = Math.floorMod(CURSORS.getOrDefault(server, 0), relevant.size());
        CURSORS.put(server, (start + quota) % relevant.size());

        for (int n = 0; n < Math.min(quota, relevant.size()); n++) {
            Map.Entry<ServerPlayer, Delivery> entry = relevant.get((start + n) % relevant.size());
            ServerPlayer player = entry.getKey();
            Delivery delivery = entry.getValue();
            Quote quote = delivery.quote;
            long now = clock(player);
            // Any damage, health loss on either side, change of held stack, open menu, expiry,
            // disabled config or lost counter cancels the handover.
            boolean current = config != null
                    && config.enabled()
                    && server.getPlayerList().getPlayer(player.getUUID()) == player
                    && context(player)
                    && player.containerMenu == player.inventoryMenu
                    && quote.until() >= now
                    && player.getInventory().getSelectedSlot() == quote.slot()
                    && ItemStack.matches(player.getMainHandItem(), quote.before())
                    && player.hurtTime <= 0
                    && quote.counter().speaker().hurtTime <= 0
                    && !(player.getHealth() < delivery.health)
                    && !(quote.counter().speaker().getHealth() < delivery.npcHealth)
                    && store(player, quote.counter()) != null;
            if (!current) {
                cancel(player, delivery);
                continue;
            }
            // Locks and an unready journal only postpone this tick; the deadline still runs.
            if (!EconomyJournal.ready()
                    || ColonyCommit.locked(server, quote.counter().town())
                    || ColonyCommerce.locked(server, quote.counter().town())) continue;

            Villager guard = inspector(player, quote);
            if (guard == null) {
                delivery.guard = null;
                delivery.warned = -1L;
            } else {
                guard.getLookControl().setLookAt(player, 30.0F, 30.0F);
                // A new guard restarts the warning timer, so switching guards delays confiscation.
                if (!guard.getUUID().equals(delivery.guard)) {
                    delivery.guard = guard.getUUID();
                    delivery.warned = now;
                    player.sendSystemMessage(text("inspection_warning", CivicRuntime.identity(guard).fullName(), config.warningTicks() / 20));
                    player.level().playSound(null, guard.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 0.65F, 1.2F);
                    player.level().sendParticles(ParticleTypes.WAX_ON, guard.getX(), guard.getEyeY() + 0.2,
                            guard.getZ(), 5, 0.15, 0.10, 0.15, 0.0);
                }
                // Once the warning time has passed, the handover ends here whether or not the
                // seizure succeeded.
                if (now - delivery.warned >= config.warningTicks()) {
                    boolean accepted = confiscate(player, delivery, guard);
                    release(player, delivery);
                    player.sendOverlayMessage(text(accepted ? "seized" : "view_changed"));
                    continue;
                }
            }

            // Before the handover length has passed, shows elapsed and total seconds at most every
            // 20 ticks.
            if (now - delivery.began < config.handoverTicks()) {
                if (delivery.lastNotice < 0 || now - delivery.lastNotice >= 20) {
                    delivery.lastNotice = now;
                    player.sendOverlayMessage(text("handover_progress",
                            Math.min(config.handoverTicks() / 20, (now - delivery.began) / 20), config.handoverTicks() / 20));
                }
                continue;
            }
            // A finished handover waits while a guard is watching, so it completes only once no
            // guard sees it or the guard confiscates.
            if (guard != null) continue;

            String status = status(player, quote);
            if (!status.equals("ready")) {
                cancel(player, delivery);
                player.sendOverlayMessage(text("status." + status));
                continue;
            }
            // Released before applying so the clerk is freed and no second attempt is queued,
            // whatever the outcome.
            release(player, delivery);
            boolean accepted = ColonyCommerce.service(player, quote.counter().town(), Set.of("sealed_cargo"), () -> apply(player, quote));
            player.sendOverlayMessage(text(accepted ? "delivered" : "view_changed"));
        }
    }

    /**
     * Copies the entries first because release removes them from the map during the loop; it also
     * drops the cursor and the cached config for this server.
     */
    public static void clear(MinecraftServer server) {
        for (Map.Entry<ServerPlayer, Delivery> entry : List.copyOf(DELIVERIES.entrySet())) {
            if (entry.getKey().level().getServer() == server) release(entry.getKey(), entry.getValue());
        }
        CURSORS.remove(server);
        CargoConfig.clear(server);
    }

    /**
     * Joins the help sections in a fixed order, separated by blank lines; the player argument is
     * not used.
     */
    public static Component document(ServerPlayer player) {
        return text("help.start").append("\n\n").append(text("help.materials")).append("\n\n")
                .append(text("help.receipts")).append("\n\n").append(text("help.duty")).append("\n\n")
                .append(text("help.funds")).append("\n\n").append(text("help.realms"));
    }

    /**
     * Private constructor; the class is only used through its static methods.
     */
    private CargoService() {
    }
}
