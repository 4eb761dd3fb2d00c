/*
 * Runs a village bank: players borrow emeralds against material collateral, insure sealed cargo
 * parcels and claim on them, while colony managers bind the bank to a nearby depot and move
 * emeralds between that depot and the bank's pool. Every action starts as a Quote, which snapshots
 * the counter, the selected stack, the loan, policy and cargo references, the amount and the fee,
 * and expires 200 ticks later. status rechecks all of that against live state and returns a
 * translation key. confirm wraps apply in a journal or colony commerce transaction, and apply
 * calls status again before changing anything. Loans, policies, pools and bindings live in
 * FinanceState, player balances in CivicState, parcels in CargoState, and reserve emeralds in the
 * bound ColonyStore.
 */
package dev.braritec.rpg.industry.finance;

import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.cargo.CargoRecord;
import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.industry.cargo.CargoStacks;
import dev.braritec.rpg.industry.cargo.CargoState;
import dev.braritec.rpg.official.MarketPriceCatalog;
import dev.braritec.rpg.permissions.EquipmentBoundary;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyDepotEntity;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;

public final class FinanceService {

    /** All bank operations represented by the confirmation screen. */
    public enum Operation {
        /**
         * Credits emeralds to the player's balance and keeps the selected stack as collateral.
         */
        BORROW,
        /**
         * Pays the whole debt from the balance and returns the collateral; the loan closes with
         * stage 1.
         */
        REPAY,
        /**
         * Gives the collateral to the bound depot instead of repaying; the loan closes with stage
         * 2.
         */
        SURRENDER,
        INSURE,
        /**
         * Pays the policy coverage to the player's balance once a matching loss proof exists.
         */
        CLAIM,
        /**
         * Cancels an open policy that has no usable proof and returns its reserved coverage to the
         * pool.
         */
        RELEASE,
        BIND,
        /**
         * FUND and RECOVER_FUNDS each move a fixed 16 emeralds between the bound depot and the
         * bank pool.
         */
        FUND,
        RECOVER_FUNDS,
    }

    /** Immutable identity of the exact banker and bank site being used. */
    public record Counter(String bank, String town, GlobalPos site, Villager speaker) {}

    /**
     * The only capability consumed by the confirmation step. It binds the counter,
     * selected collateral stack, existing
     * state references, and parameters to one expiry tick.
     */
    public record Quote(Operation operation, Counter counter, int slot, ItemStack before, FinanceLoan loan,
            FinancePolicy policy, CargoRecord cargo, FinanceState.Binding binding, int amount, int fee, long until) {

        /**
         * The stack is copied so that later changes to the player's live stack cannot alter the
         * snapshot that status compares against.
         */
        public Quote {
            before = before.copy();
        }

        @Override
        public ItemStack before() {
            // Returns a fresh copy, so the loan built in apply gets its own stack and no caller
            // can mutate the snapshot.
            return before.copy();
        }
    }

    public static MutableComponent text(String key, Object... args) {
        // Every finance message key shares this prefix, and status keys become "status." plus the
        // key returned by status.
        return Component.translatable("finance.braritec_rpg." + key, args);
    }

    public static boolean context(ServerPlayer p) {
        // Comparing the player list entry by identity rejects a ServerPlayer object that is no
        // longer the registered instance for that UUID.
        return EconomyRealm.playerView(p) && p.connection != null && p.connection.isAcceptingMessages()
                && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p && !p.isUsingItem()
                && !ClassArena.lobby(p);
    }

    /**
     * Returns null unless a bank site is near and an eligible banker is found: adult, awake, from
     * the site's town, within 12 blocks of the site block, within 8 blocks of the player (64
     * squared), visible, and not trading with someone else. The nearest such banker wins.
     */
    public static Counter counter(ServerPlayer p) {
        if (!context(p))
            return null;
        CivicSite site = CivicRuntime.near(p, CivicSite.Kind.BANK);
        if (site == null)
            return null;
        Villager speaker = p.level()
                .getEntitiesOfClass(Villager.class, new AABB(site.pos()).inflate(12),
                        v -> v.isAlive() && !v.isBaby() && !v.isSleeping()
                                && CivicRuntime.identity(v).origin().equals(site.town())
                                && CivicRuntime.identity(v).role() == CivicRole.BANKER
                                && p.distanceToSqr(v) <= 64 && p.hasLineOfSight(v)
                                && (v.getTradingPlayer() == null || v.getTradingPlayer() == p))
                .stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);
        if (speaker == null)
            return null;
        // The bank id joins dimension, packed position and town, so two bank sites of one town
        // keep separate pools, bindings and loans.
        return new Counter(p.level().dimension().identifier() + "#" + site.pos().asLong() + "#" + site.town(),
                site.town(), GlobalPos.of(p.level().dimension(), site.pos()), speaker);
    }

    public static boolean valid(ServerPlayer p, Counter expected) {
        Counter current = counter(p);
        // Record equality covers every field, including the Villager reference, so a different
        // banker or site makes an older quote invalid.
        return current != null && current.equals(expected);
    }

    public static void open(ServerPlayer p) {
        // Opens only from the plain inventory menu with nothing on the cursor.
        if (context(p) && p.containerMenu == p.inventoryMenu && p.inventoryMenu.getCarried().isEmpty())
            BankMenu.open(p);
    }

    public static long clock(ServerPlayer p) {
        // Overworld game time is used so that quote expiry and record ticks advance the same way
        // in every dimension.
        return p.level().getServer().overworld().getGameTime();
    }

    // Collateral and accounting ------------------------------

    private static final Set<Item> COLLATERAL = Set.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.COPPER_INGOT,
            Items.DIAMOND, Items.AMETHYST_SHARD, Items.QUARTZ, Items.LAPIS_LAZULI, Items.REDSTONE, Items.OBSIDIAN,
            Items.NETHERITE_INGOT);

    public static List<Integer> collateral(ServerPlayer p) {
        ArrayList<Integer> slots = new ArrayList<>();
        // Scans only the 36 main inventory slots, skipping locked ones, and reads the config again
        // for each slot.
        for (int i = 0; i < 36; i++) {
            if (CivicRuntime.platform().unlocked(p, i) && valuation(p.getInventory().getItem(i),
                    FinanceConfig.get(p.level().getServer()).orElse(FinanceConfig.DEFAULT)) > 0)
                slots.add(i);
        }
        return List.copyOf(slots);
    }

    /**
     * Only listed standard materials are bank collateral. Containers, bundles,
     * non-transferable items, or items without a catalog price are valued at
     * zero.
     */
    public static int valuation(ItemStack item, FinanceConfig cfg) {
        // A stack has no value if it is empty, off the list, carries container or bundle contents,
        // or is not transferable.
        if (item.isEmpty() || !COLLATERAL.contains(item.getItem()) || item.has(DataComponents.CONTAINER)
                || item.has(DataComponents.BUNDLE_CONTENTS) || !EquipmentBoundary.transferable(item))
            return 0;
        MarketPriceCatalog.Entry price = MarketPriceCatalog.entry(item.getItem());
        if (price == null)
            return 0;
        // Worked example: price 10 for a count of 1, 64 items and 50 percent collateral give
        // 10*64*50/1/100 = 320, capped at maximumLoan. The long product keeps large stacks from
        // overflowing before the cap, and Math.max guards against a zero count.
        return (int) Math.min(cfg.maximumLoan(), (long) price.price() * item.getCount() * cfg.collateralPercent()
                / Math.max(1, price.count()) / 100);
    }

    /** The bank settles only with its nearby colony depot. */
    public static FinanceState.Binding candidate(ServerPlayer p, Counter c) {
        // Used only to quote BIND: it picks the nearest non-retired store within 8 blocks of the
        // bank site whose chunk is loaded, whose depot block entity names the same town and store
        // id, and where the player passes the allowed check with true. Non-managers get null.
        if (c == null || !ColonyRuntime.mayManage(p, c.town()))
            return null;
        ColonyTown town = ColonyState.get(p.level().getServer()).town(c.town());
        if (town == null)
            return null;
        return town.stores.values().stream().filter(s -> {
            if (s.retired || s.pos.distSqr(c.site().pos()) > 64 || !p.level().hasChunkAt(s.pos))
                return false;
            if (!(p.level().getBlockEntity(s.pos) instanceof ColonyDepotEntity be) || !be.town.equals(c.town())
                    || !be.binding.equals(s.id) || !CivicRuntime.allowed(p, s.pos, true))
                return false;
            return true;
        }).min(java.util.Comparator.comparingDouble(s -> s.pos.distSqr(c.site().pos()))).map(s -> new FinanceState.Binding(
                c.town(), s.id, GlobalPos.of(p.level().dimension(), s.pos))).orElse(null);
    }

    private static ColonyStore store(ServerPlayer p, Counter c, FinanceState.Binding b) {
        // Resolves the currently bound depot for a counter. The binding must belong to the
        // counter's town and dimension, be loaded, lie within 8 blocks of the site, pass the
        // allowed check, and still match a live store and block entity. A null result reads as
        // "reserve_missing" in status.
        if (c == null
                || b == null || !b.town().equals(c.town())
                || !b.place().dimension().equals(p.level().dimension())
                || !p.level().hasChunkAt(b.place().pos()) || b.place().pos().distSqr(c.site().pos()) > 64
                || !CivicRuntime.allowed(p, b.place().pos(), false))
            return null;
        ColonyTown town = ColonyState.get(p.level().getServer()).town(b.town());
        ColonyStore s = town == null ? null : town.stores.get(b.depot());
        if (s == null || s.retired || !s.pos.equals(b.place().pos())
                || !(p.level().getBlockEntity(s.pos) instanceof ColonyDepotEntity be)
                || !(be.town.equals(b.town()) && be.binding.equals(b.depot())))
            return null;
        return s;
    }

    private static int coins(ColonyStore s) {
        // Only emeralds that pass ColonyTown.ordinary count as reserve coins; a null store counts
        // zero.
        return s == null ? 0
                : s.items.stream().filter(i -> i.is(Items.EMERALD) && ColonyTown.ordinary(i))
                        .mapToInt(ItemStack::getCount).sum();
    }

    private static boolean take(ColonyStore s, int n) {
        // Checks the total first, so it never partly drains a depot that cannot cover n; a null
        // store or n below 1 gives false.
        if (n < 1 || coins(s) < n)
            return false;
        for (ItemStack i : s.items)
            if (n > 0 && i.is(Items.EMERALD) && ColonyTown.ordinary(i)) {
                int k = Math.min(n, i.getCount());
                i.shrink(k);
                n -= k;
            }
        return n == 0;
    }

    private static boolean fits(ColonyStore s, ItemStack stack) {
        if (s == null)
            return false;
        // Simulates the insertion on a 27-slot copy, so the real depot never changes during a
        // check.
        ColonyStore copy = new ColonyStore(s.id, s.pos);
        for (int i = 0; i < 27; i++)
            copy.items.set(i, s.items.get(i).copy());
        return copy.put(stack);
    }

    public static long available(ServerPlayer p, Counter c) {
        if (c == null)
            return 0;
        FinanceState s = FinanceState.get(p.level().getServer());
        // Funds a loan or policy can draw on: the bank pool plus the emeralds in its bound depot.
        return s.pool(c.bank()) + coins(store(p, c, s.binding(c.bank())));
    }

    // Quotes and execution --------------------------------------------------------

    public static Quote quote(ServerPlayer p, Counter c, Operation op, int slot, int wanted,
            FinancePolicy selected) {
        if (c == null)
            return null;
        FinanceState s = FinanceState.get(p.level().getServer());
        FinanceLoan loan = s.loan(p.getUUID());
        FinanceConfig cfg = FinanceConfig.get(p.level().getServer()).orElse(FinanceConfig.DEFAULT);
        // An out-of-range slot quotes an empty stack; the Quote constructor copies the live stack.
        ItemStack before = slot >= 0 && slot < 36 ? p.getInventory().getItem(slot) : ItemStack.EMPTY;
        CargoRecord cargo = op == Operation.INSURE && slot >= 0 ? CargoService.receipt(p, slot) : null;
        int amount = switch (op) {
            // Worked example: wanting 500 against a valuation of 320 quotes 320.
            case BORROW -> Math.min(wanted, valuation(before, cfg));
            case REPAY -> loan == null ? 0 : loan.debt();
            // Coverage is a percentage of the parcel reward, at least 1 emerald.
            case INSURE -> cargo == null ? 0 : Math.max(1, cargo.terms().reward() * cfg.coveragePercent() / 100);
            case CLAIM, RELEASE -> selected == null ? 0 : selected.coverage();
            case FUND, RECOVER_FUNDS -> 16;
            case SURRENDER, BIND -> 0;
        };
        // The fee rounds up and is at least 1. Worked example: 320 at 3 percent gives (960+99)/100
        // = 10.
        int fee = op == Operation.BORROW ? Math.max(1, (amount * cfg.feePercent() + 99) / 100)
                : op == Operation.INSURE ? Math.max(1, (amount * cfg.premiumPercent() + 99) / 100) : 0;
        // BIND quotes the candidate depot; every other operation quotes the existing binding,
        // which status later compares.
        return new Quote(op, c, slot, before, loan, selected, cargo,
                op == Operation.BIND ? candidate(p, c) : s.binding(c.bank()), amount, fee,
                clock(p) + 200);
    }

    private static boolean usableProof(ServerPlayer p, FinancePolicy policy) {
        FinanceLosses.Proof proof = FinanceLosses.get(p.level().getServer()).proof(policy.parcel());
        // The proof must have been recorded no earlier than the policy's creation tick and carry
        // the same digest, so a loss from before insuring cannot be claimed.
        return proof != null && proof.tick() >= policy.created() && proof.digest().equals(policy.digest());
    }

    public static String status(ServerPlayer p, Quote q) {
        if (q == null)
            return "choose";
        // A stale counter, an expired quote or a journal that is not ready all report "busy"
        // before any state is read.
        if (!context(p) || !valid(p, q.counter()) || clock(p) > q.until() || !EconomyJournal.ready())
            return "busy";
        FinanceState s = FinanceState.get(p.level().getServer());
        // A missing config stops only new contracts here; the BORROW branch below reads cfg only
        // after this check has passed.
        FinanceConfig cfg = FinanceConfig.get(p.level().getServer()).orElse(null);
        Counter c = q.counter();
        ColonyStore current = store(p, c, s.binding(c.bank()));
        CivicState bank = CivicState.get(p.level().getServer());
        List<ItemStack> inventory = ProfessionTransaction.inventory(p);
        boolean newContract = q.operation() == Operation.BORROW || q.operation() == Operation.INSURE
                || q.operation() == Operation.FUND;
        if (newContract && (cfg == null || !cfg.enabled()))
            return "disabled";
        // Insurance is refused while the mob griefing game rule is off.
        if (q.operation() == Operation.INSURE && !p.level().getGameRules().get(GameRules.MOB_GRIEFING))
            return "no_covered_risk";
        if (q.operation() == Operation.BORROW || q.operation() == Operation.INSURE) {
            // The collateral or parcel stack must still sit, unchanged, in an unlocked slot.
            if (q.slot() < 0 || q.slot() >= 36 || !CivicRuntime.platform().unlocked(p, q.slot())
                    || !ItemStack.matches(inventory.get(q.slot()), q.before()))
                return "changed";
            // The binding must be the one quoted, and the depot must still resolve.
            if (!Objects.equals(s.binding(c.bank()), q.binding()) || current == null)
                return "reserve_missing";
        }
        return switch (q.operation()) {
            // Checks run in order: one loan per player, global loan capacity, amount within the
            // limit and valuation, fee recomputed to match, collateral serialized to JSON no
            // larger than 16 KiB, and enough funds in pool plus depot.
            case BORROW -> q.loan() != null || s.loan(p.getUUID()) != null ? "active_loan"
                    : !s.loanCapacity() ? "capacity"
                    : q.amount() < 1 || q.amount() > cfg.maximumLoan() || q.amount() > valuation(q.before(), cfg)
                            || q.fee() != Math.max(1, (q.amount() * cfg.feePercent() + 99) / 100) ? "collateral"
                    : ItemStack.CODEC.encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                            q.before()).getOrThrow().toString().length() > 16 * 1024 ? "collateral"
                    : available(p, c) < q.amount() ? "unfunded" : "ready";
            // Loan references compare by identity, so any replacement of the stored loan since the
            // quote reports "no_loan". The give attempt checks that there is room for the
            // collateral; apply writes such a list back only after success.
            case REPAY -> q.loan() == null || s.loan(p.getUUID()) != q.loan() ? "no_loan"
                    : bank.balance(p.getStringUUID()) < q.loan().debt() ? "balance"
                    : ProfessionTransaction.give(p, inventory, q.loan().collateral()) ? "ready" : "inventory_full";
            // Surrender is accepted only at the bank that issued the loan, and only if the
            // collateral fits its depot.
            case SURRENDER ->
                q.loan() == null || s.loan(p.getUUID()) != q.loan() ? "no_loan"
                        : !q.loan().bank().equals(c.bank())
                                || current == null
                                ? "original_bank"
                                : fits(current, q.loan().collateral()) ? "ready" : "depot_full";
            case INSURE -> {
                CargoRecord r = q.cargo();
                // The receipt must be the same object CargoState holds, at stage 0, owned by the
                // player and matching the stack. After that: no existing policy, policy capacity
                // left, no loss proof already recorded, the premium covered by the balance, and
                // the coverage covered by pool plus depot.
                yield r == null
                        || CargoState.get(p.level().getServer()).receipt(r.id()).orElse(null) != r
                        || r.stage() != 0 || !r.owner().equals(p.getUUID()) || !CargoStacks.matches(p,
                                q.before(), r)
                                        ? "parcel"
                                        : s.policy(r.id()) != null ? "already_insured"
                                : !s.policyCapacity(p.getUUID()) ? "capacity"
                                : FinanceLosses.get(p.level().getServer()).proof(r.id()) != null ? "changed"
                                : bank.balance(p.getStringUUID()) < q.fee() ? "balance"
                                : available(p, c) < q.amount() ? "unfunded" : "ready";
            }
            case CLAIM -> {
                FinancePolicy policy = q.policy();
                if (policy == null || s.policy(policy.parcel()) != policy
                        || policy.stage() != 0 || !policy.owner().equals(p.getUUID()))
                    yield "no_claim";
                CargoRecord r = CargoState.get(p.level().getServer()).receipt(policy.parcel()).orElse(null);
                // Claims need the parcel at stage 0 or 4 and a usable proof.
                yield r == null || (r.stage() != 0 && r.stage() != 4) || !usableProof(p, policy)
                        ? "no_proof" : "ready";
            }
            case RELEASE -> {
                FinancePolicy policy = q.policy();
                yield policy == null || s.policy(policy.parcel()) != policy || policy.stage() != 0
                        || !policy.owner().equals(p.getUUID()) ? "no_policy"
                        : usableProof(p, policy) ? "has_claim" : "ready";
            }
            // The candidate depot is recomputed and must equal the quoted one.
            case BIND -> q.binding() == null || !q.binding().equals(candidate(p, c))
                    || !ColonyRuntime.mayManage(p, c.town()) ? "manager" : "ready";
            case FUND -> !ColonyRuntime.mayManage(p, c.town()) ? "manager"
                    : current == null ? "reserve_missing"
                    : coins(current) < q.amount() ? "unfunded" : "ready";
            case RECOVER_FUNDS -> !ColonyRuntime.mayManage(p, c.town()) ? "manager"
                    : current == null ? "reserve_missing"
                    : s.pool(c.bank()) < q.amount() ? "unfunded"
                    : !fits(current, new ItemStack(Items.EMERALD, q.amount())) ? "depot_full" : "ready";
        };
    }

    private static boolean supply(ServerPlayer p, Counter c, int amount) {
        FinanceState s = FinanceState.get(p.level().getServer());
        // Any shortfall in the pool is first moved from the depot. Worked example: pool 10 and
        // amount 16 take 6 from the depot, credit 6, then debit 16, leaving the pool at 0.
        long missing = amount - s.pool(c.bank());
        if (missing > 0 && (!take(store(p, c, s.binding(c.bank())), (int) missing)
                || !s.creditPool(c.bank(), missing)))
            return false;
        return s.debitPool(c.bank(), amount);
    }

    public static boolean confirm(BankMenu menu, Quote q) {
        if (menu == null)
            return false;
        ServerPlayer p = menu.owner();
        // Only the menu the player has open, and still valid, may confirm.
        if (p.containerMenu != menu || !menu.stillValid(p))
            return false;
        if (!status(p, q).equals("ready")) {
            p.sendOverlayMessage(text("status." + status(p, q)));
            return false;
        }
        p.closeContainer();
        // Operations that may touch depot items run through the town's colony commerce service;
        // the rest run attached to the player in the economy journal. Cargo operations also claim
        // the sealed cargo resource.
        boolean stock = Set.of(Operation.BORROW, Operation.INSURE, Operation.SURRENDER, Operation.FUND,
                Operation.RECOVER_FUNDS).contains(q.operation());
        boolean cargo = Set.of(Operation.INSURE, Operation.CLAIM, Operation.RELEASE).contains(q.operation());
        var resources = cargo ? java.util.Set.of("finances", "sealed_cargo") : java.util.Set.of("finances");
        boolean ok = stock ? ColonyCommerce.service(p, q.counter().town(), resources, () -> apply(p, q))
                : EconomyJournal.runAttached(java.util.List.of(p), "fictitious_bank", resources,
                        () -> apply(p, q));
        p.sendOverlayMessage(text(ok ? "saving" : "changed"));
        return ok;
    }

    private static boolean apply(ServerPlayer p, Quote q) {
        // Checked again inside the transaction, because state may change between confirm and
        // execution.
        if (!status(p, q).equals("ready"))
            return false;
        FinanceState s = FinanceState.get(p.level().getServer());
        CivicState bank = CivicState.get(p.level().getServer());
        Counter c = q.counter();
        ColonyStore current = store(p, c, s.binding(c.bank()));
        List<ItemStack> inventory = ProfessionTransaction.inventory(p);
        boolean ok = switch (q.operation()) {
            case BORROW -> {
                if (supply(p, c, q.amount())
                        && s.addLoan(new FinanceLoan(UUID.randomUUID(), p.getUUID(), c.bank(), q.amount(),
                                q.fee(), clock(p), 0, q.before()))
                        && bank.credit(p.getStringUUID(), q.amount())) {
                    // Clears the collateral slot in the working list, which restore writes back at
                    // the end.
                    inventory.set(q.slot(), ItemStack.EMPTY);
                    yield true;
                }
                yield false;
            }
            // The debt goes back to the pool of the bank that issued the loan, which can differ
            // from the counter in use.
            case REPAY -> bank.debit(p.getStringUUID(), q.loan().debt())
                    && s.creditPool(q.loan().bank(), q.loan().debt())
                    && ProfessionTransaction.give(p, inventory, q.loan().collateral())
                    && s.closeLoan(q.loan(), 1);
            case SURRENDER -> current.put(q.loan().collateral()) && s.closeLoan(q.loan(), 2);
            case INSURE -> {
                CargoRecord r = q.cargo();
                // The coverage is reserved by debiting it from the pool, the premium goes into the
                // same pool, a stage-0 policy is added, and the parcel is pinned.
                yield supply(p, c, q.amount()) && bank.debit(p.getStringUUID(), q.fee())
                        && s.creditPool(c.bank(), q.fee())
                        && s.addPolicy(new FinancePolicy(r.id(), p.getUUID(), c.bank(), r.digest(), q.amount(),
                                q.fee(), clock(p), 0))
                        && CargoState.get(p.level().getServer()).pin(r.id());
            }
            case CLAIM -> {
                FinancePolicy policy = q.policy();
                CargoState ledger = CargoState.get(p.level().getServer());
                // Status already proved that the receipt and a usable proof exist, so neither
                // lookup is expected to be empty here.
                CargoRecord r = ledger.receipt(policy.parcel()).orElseThrow();
                FinanceLosses.Proof proof = FinanceLosses.get(p.level().getServer()).proof(r.id());
                boolean paid = bank.credit(p.getStringUUID(), policy.coverage())
                        && s.closePolicy(policy, 1) && ledger.replace(r, r.finish(5,
                                new CargoRecord.Closing(p.getUUID(), "insured_loss", proof.place())));
                if (paid)
                    ledger.unpin(r.id());
                yield paid;
            }
            case RELEASE -> {
                FinancePolicy policy = q.policy();
                // The reserved coverage returns to the issuing bank's pool, the policy closes with
                // stage 2, and the parcel is unpinned.
                boolean released = s.creditPool(policy.bank(), policy.coverage())
                        && s.closePolicy(policy, 2);
                if (released)
                    CargoState.get(p.level().getServer()).unpin(policy.parcel());
                yield released;
            }
            case BIND -> s.bind(c.bank(), q.binding());
            case FUND -> take(current, q.amount()) && s.creditPool(c.bank(), q.amount());
            case RECOVER_FUNDS -> s.debitPool(c.bank(), q.amount())
                    && current.put(new ItemStack(Items.EMERALD, q.amount()));
        };
        if (!ok)
            return false;
        // The player's inventory is written back only after every step of the operation succeeded.
        CivicInventory.restore(p, inventory);
        // Depot items change in place, so colony state is marked dirty for the operations that may
        // touch them.
        if (Set.of(Operation.BORROW, Operation.INSURE, Operation.SURRENDER, Operation.FUND,
                Operation.RECOVER_FUNDS).contains(q.operation()))
            ColonyState.get(p.level().getServer()).setDirty();
        return true;
    }

    public static int recoveryCost(ServerPlayer p, CargoRecord r) {
        // Only parcels closed as an insured loss at stage 5 carry a recovery cost; all others cost
        // 0.
        if (r.stage() != 5)
            return 0;
        FinancePolicy policy = FinanceState.get(p.level().getServer()).policy(r.id());
        // A stage-5 parcel must have a paid policy (stage 1) with the same digest; anything else
        // throws rather than returning a cost.
        if (policy == null || policy.stage() != 1 || !policy.digest().equals(r.digest()))
            throw new IllegalStateException("Cargo insurance recovery receipt unavailable");
        return policy.coverage();
    }

    /**
     * Charges the paid coverage back to the bank pool when an insured-loss parcel
     * is recovered. A missing or mismatched paid policy throws.
     */
    public static boolean recoverPhysical(ServerPlayer p, CargoRecord r) {
        int cost = recoveryCost(p, r);
        // A zero cost means no insured loss, so recovery proceeds with no charge.
        if (cost == 0)
            return true;
        FinanceState s = FinanceState.get(p.level().getServer());
        FinancePolicy policy = s.policy(r.id());
        // Worked example: coverage 40 debits 40 from the player's balance, credits 40 to the
        // issuing bank's pool, and marks the policy recovered.
        return CivicState.get(p.level().getServer()).debit(p.getStringUUID(), cost)
                && s.creditPool(policy.bank(), cost) && s.recoverPolicy(policy);
    }

    public static Component document() {
        // Joins the basic, loan, insurance and reserve help texts with blank lines between them.
        return Component.empty().append(text("help.basic")).append("\n\n").append(text("help.loan"))
                .append("\n\n").append(text("help.insurance")).append("\n\n").append(text("help.reserve"));
    }

    private FinanceService() {}
}
