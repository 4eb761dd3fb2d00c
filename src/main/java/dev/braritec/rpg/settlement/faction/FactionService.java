/*
 * Runs the timed, paid services that a colony's faction staff perform for a player at the town
 * counter: rations for WOODLAND, tool repair for HEARTH, route guide books for ARCHIVES, or a
 * faction banner for any faction. open snapshots the situation into a Quote stored per player in
 * QUOTES, and the menu then drives survey, next and start on that quote. tick advances a running
 * job each call and hands off to complete, which re-checks everything and commits inside
 * ColonyCommerce.service. status is the shared gate used by start, tick and complete, and its
 * first failing check picks the int code. cancel drops the quote and frees the villager's trading
 * lock.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRecipes;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyToolRepair;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.settlement.justice.JusticeService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FactionService {
    /**
     * Result codes from status. notice shows each one as the translation key "status.<n>". WORKING
     * means a started job still passes every check, and READY means a job could start now.
     */
    public static final int READY = 0;
    public static final int COUNTER = 1;
    public static final int STAFF = 2;
    public static final int REPUTATION = 3;
    public static final int COOLDOWN = 4;
    public static final int STOCK = 5;
    public static final int PAYMENT = 6;
    public static final int SPACE = 7;
    public static final int ROUTE = 8;
    public static final int BUSY = 9;
    public static final int WORKING = 10;
    public static final int EXPIRED = 11;
    public static final int UNASSIGNED = 12;
    public static final int DISABLED = 13;
    public static final int TOOL = 14;

    /**
     * Snapshot taken when the counter opens. valid compares the final fields against the live
     * town, config and clock to detect changes. The mutable fields hold the chosen route and
     * survey, the job progress, banner mode and the health baselines that tick uses to interrupt a
     * job.
     */
    public static final class Quote {
        public final ServerLevel level;
        public final String town;
        public final String depot;
        public final UUID npc;
        public final NpcFaction faction;
        public final FactionConfig config;
        public final long revision;
        /**
         * Game time after which valid rejects the quote, set to quoteTicks past opening.
         */
        public final long until;
        public final int slot;
        /**
         * Copy of the held stack. sameTool needs the live slot to still match it exactly, so any
         * change in damage or count blocks a HEARTH repair.
         */
        public final ItemStack tool;
        public final List<FactionRouteGuide.Option> routes;
        public int route;
        public FactionRouteGuide.Survey survey;
        /**
         * A total of 0 means no job is running. tick adds 5 to progress per call until progress
         * reaches total.
         */
        public int progress;
        public int total;
        public boolean banner;
        /**
         * Baselines captured in start. tick cancels the job if either the player's or the
         * villager's health falls below them.
         */
        public float health;
        public float npcHealth;

        private Quote(ServerPlayer p, ColonyTown t, Villager v, NpcFaction f,
                      FactionConfig c, ColonyStore s) {
            this.level = p.level();
            this.town = t.charter.town();
            this.npc = v.getUUID();
            this.faction = f;
            this.config = c;
            this.depot = s == null ? "" : s.id;
            this.revision = t.number("faction/revision");
            this.until = p.level().getGameTime() + c.quoteTicks();
            this.slot = p.getInventory().getSelectedSlot();
            this.tool = p.getMainHandItem().copy();
            this.routes = FactionRouteGuide.options(p, t, f, c);
        }
    }

    /**
     * Weakly keyed by player, so a discarded player object does not keep its quote alive. open
     * refuses new players once 64 entries exist.
     */
    private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();

    private FactionService() {
    }

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("faction.braritec_rpg." + key, args);
    }

    public static Component name(NpcFaction f) {
        return text(f == null ? "unassigned" : "name." + f.id);
    }

    public static void notice(ServerPlayer p, int status) {
        p.sendOverlayMessage(text("status." + status));
    }

    /**
     * The player must be an economy realm player and not blocked, must still have a connection
     * accepting messages, must be the exact instance the player list holds for its UUID, and must
     * not be in the class arena lobby.
     */
    public static boolean session(ServerPlayer p) {
        return EconomyRealm.player(p) && !AccountRuntime.blocked(p)
                && p.connection != null && p.connection.isAcceptingMessages()
                && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p
                && !ClassArena.lobby(p);
    }

    /**
     * Returns true when the interaction was handled, either because justice refused it (with a
     * message) or because the form opened. It needs the plain inventory menu with an empty cursor.
     */
    public static boolean open(ServerPlayer p, Villager v) {
        if (JusticeService.refuses(p, v)) {
            p.sendOverlayMessage(JusticeService.text("refused"));
            return true;
        }
        if (!session(p) || p.containerMenu != p.inventoryMenu || !p.containerMenu.getCarried().isEmpty()
                || !QUOTES.containsKey(p) && QUOTES.size() >= 64) return false;
        var t = ColonyRuntime.town(v);
        var selected = FactionAffiliation.inspect(t);
        var c = FactionConfig.get(p.level().getServer()).filter(FactionConfig::enabled).orElse(null);
        if (c == null) {
            notice(p, DISABLED);
            return false;
        }
        if (selected.invalid() || selected.faction() == null) {
            notice(p, UNASSIGNED);
            return false;
        }
        if (!t.charter.enabled() || !FactionCounter.staff(p, t, v, selected.faction())) {
            notice(p, STAFF);
            return false;
        }
        var q = new Quote(p, t, v, selected.faction(), c, FactionCounter.store(p.level(), t));
        // Cancels any earlier quote first, so a villager held by that quote is released before the
        // new one replaces it.
        cancel(p);
        QUOTES.put(p, q);
        TradeRouteCampaign.contact(p, t, v, selected.faction());
        FactionForms.open(p, q);
        return true;
    }

    public static ColonyTown town(ServerPlayer p, Quote q) {
        return q == null ? null : ColonyState.get(p.level().getServer()).town(q.town);
    }

    public static Villager npc(ServerPlayer p, Quote q) {
        return q != null && q.level.getEntity(q.npc) instanceof Villager v ? v : null;
    }

    /**
     * A quote stays usable only while it is still this player's current one, in the same level,
     * before expiry, and under an equal enabled config. The town's faction, revision counter and
     * counter id must also be unchanged, and the town centre chunk must be loaded.
     */
    public static boolean valid(ServerPlayer p, Quote q) {
        if (q == null || QUOTES.get(p) != q || q.level != p.level()
                || p.level().getGameTime() > q.until || !session(p)
                || FactionConfig.get(p.level().getServer()).filter(q.config::equals)
                .filter(FactionConfig::enabled).isEmpty()) return false;
        var t = town(p, q);
        return t != null && t.charter.enabled() && !FactionAffiliation.inspect(t).invalid()
                && FactionAffiliation.inspect(t).faction() == q.faction
                && t.number("faction/revision") == q.revision
                && t.string("faction/counter").equals(q.depot)
                && p.level().hasChunkAt(t.charter.center());
    }

    /**
     * Per-player town number key that stores the game time at which that player's service cooldown
     * ends.
     */
    private static String receipt(ServerPlayer p) {
        return "faction/service/" + p.getUUID();
    }

    /**
     * Ticks left on the cooldown, floored at zero. For example, a stored 1200 at game time 1000
     * gives 200, and a missing town counts as 0.
     */
    public static long remaining(ServerPlayer p, Quote q) {
        var t = town(p, q);
        return Math.max(0L, (t == null ? 0L : t.number(receipt(p))) - p.level().getGameTime());
    }

    /**
     * Banners cost no emeralds. Every other service is priced by faction from the config.
     */
    public static int price(Quote q) {
        return q.banner ? 0 : switch (q.faction) {
            case WOODLAND -> q.config.rationPrice();
            case HEARTH -> q.config.repairPrice();
            case ARCHIVES -> q.config.guidePrice();
        };
    }

    /**
     * The slot must be one of the 36 main inventory slots, still selected, unlocked by the
     * platform, and still holding exactly the snapshot stack.
     */
    private static boolean sameTool(ServerPlayer p, Quote q) {
        return q.slot >= 0 && q.slot < 36 && p.getInventory().getSelectedSlot() == q.slot
                && CivicRuntime.platform().unlocked(p, q.slot)
                && ItemStack.matches(p.getInventory().getItem(q.slot), q.tool);
    }

    /**
     * Only single, damaged, damageable stacks with a known repair material qualify, and only tools
     * identified by id suffix plus shears and fishing rods.
     */
    private static boolean repairable(ItemStack s, ColonyTown t) {
        var id = ColonyRecipes.id(s.getItem());
        return s.getCount() == 1 && s.isDamageableItem() && s.isDamaged()
                && ColonyToolRepair.material(s, t) != net.minecraft.world.item.Items.AIR
                && (id.endsWith("_pickaxe") || id.endsWith("_axe") || id.endsWith("_shovel")
                || id.endsWith("_hoe") || s.is(net.minecraft.world.item.Items.SHEARS)
                || s.is(net.minecraft.world.item.Items.FISHING_ROD));
    }

    /**
     * Lists the store materials a job consumes. Banner mode consumes nothing here, because its
     * materials come from the player in stage.
     */
    private static Map<Item, Integer> inputs(Quote q, ColonyTown t) {
        if (q.banner) return Map.of();
        var repair = ColonyToolRepair.material(q.tool, t);
        // Wooden tools are repaired with the first ordinary plank type found in the counter store.
        // Without one the required item is AIR, which count never finds a positive amount of, so
        // the stock check fails.
        if (ColonyRecipes.id(q.tool.getItem()).startsWith("minecraft:wooden_")) {
            var depot = FactionCounter.store(q.level, t);
            repair = depot == null ? Items.AIR : depot.items.stream()
                    .filter(s -> s.is(ItemTags.PLANKS) && ColonyTown.ordinary(s))
                    .map(ItemStack::getItem).findFirst().orElse(Items.AIR);
        }
        return switch (q.faction) {
            case WOODLAND -> Map.of(Items.BREAD, 1, Items.COOKED_COD, 1,
                    Items.SWEET_BERRIES, 2);
            case HEARTH -> Map.of(repair, 1);
            case ARCHIVES -> Map.of(Items.BOOK, 1, Items.PAPER, 1, Items.INK_SAC, 1);
        };
    }

    private static int count(ColonyStore s, Item item) {
        return s.items.stream().filter(x -> x.is(item) && ColonyTown.ordinary(x))
                .mapToInt(ItemStack::getCount).sum();
    }

    /**
     * All or nothing: it returns null before touching anything if any amount is below 1 or short.
     * Otherwise it drains matching ordinary stacks in slot order. For example, needing 2 berries
     * from stacks of 1 and 5 leaves 0 and 4, and returns copies of 1 and 1.
     */
    private static List<ItemStack> take(ColonyStore s, Map<Item, Integer> needed) {
        if (needed.entrySet().stream().anyMatch(e -> e.getValue() < 1
                || count(s, e.getKey()) < e.getValue())) return null;
        var out = new ArrayList<ItemStack>();
        for (var e : needed.entrySet()) {
            var remaining = e.getValue();
            for (var stack : s.items) {
                if (remaining <= 0 || !stack.is(e.getKey()) || !ColonyTown.ordinary(stack)) continue;
                var amount = Math.min(remaining, stack.getCount());
                out.add(stack.copyWithCount(amount));
                stack.shrink(amount);
                remaining -= amount;
            }
        }
        return out;
    }

    /**
     * Applies the whole trade to a working copy of the player's inventory and returns it, or
     * returns null at the first failure. With mutate false it works on a copy of the 27 store
     * slots, so status can dry-run. With mutate true it changes the real store, which is why
     * complete calls it only inside the commerce callback.
     */
    private static List<ItemStack> stage(ServerPlayer p, Quote q, ColonyTown t,
                                         ColonyStore s, boolean mutate) {
        var inventory = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.take(p, inventory, Items.EMERALD, price(q))) return null;
        // Banner mode bypasses the store: it takes emeralds and the banner materials from the
        // player and gives the pattern item.
        if (q.banner) {
            for (var e : FactionBanners.materials(q.faction).entrySet()) {
                if (!ProfessionTransaction.take(p, inventory, e.getKey(), e.getValue())) return null;
            }
            return ProfessionTransaction.give(
                    p,
                    inventory,
                    FactionBanners.pattern(p.level(), q.faction)) ? inventory : null;
        }
        var actual = mutate ? s : new ColonyStore(s.id, s.pos);
        if (!mutate) {
            for (int i = 0; i < 27; i++) {
                actual.items.set(i, s.items.get(i).copy());
            }
        }
        var cargo = take(actual, inputs(q, t));
        if (cargo == null) return null;
        if (q.faction == NpcFaction.WOODLAND) {
            for (var stack : cargo) {
                if (!ProfessionTransaction.give(p, inventory, stack)) return null;
            }
        } else if (q.faction == NpcFaction.HEARTH) {
            if (!sameTool(p, q) || !repairable(q.tool, t)) return null;
            var result = q.tool.copy();
            // Restores a quarter of max durability, at least 1. For example, a max of 250 at
            // damage 200 becomes 200 - 62 = 138.
            result.setDamageValue(Math.max(0,
                    result.getDamageValue() - Math.max(1, result.getMaxDamage() / 4)));
            inventory.set(q.slot, result);
        } else if (q.survey == null || !ProfessionTransaction.give(p, inventory, FactionRouteGuide
                .book(p, q.survey, CivicRuntime.identity(npc(p, q)).fullName()))) return null;
        // The paid emeralds go into the counter store. If the store cannot accept them, the whole
        // staging fails.
        if (!actual.put(new ItemStack(Items.EMERALD, price(q)))) return null;
        return inventory;
    }

    /**
     * Checks run in a fixed order and the first failure decides the code. The last check is a
     * dry-run stage, so SPACE covers any remaining reason the real staging would fail.
     */
    public static int status(ServerPlayer p, Quote q) {
        if (!valid(p, q)) return EXPIRED;
        var t = town(p, q);
        var s = FactionCounter.store(p.level(), t);
        if (s == null || !s.id.equals(q.depot)) return COUNTER;
        if (!FactionCounter.staff(p, t, npc(p, q), q.faction)) return STAFF;
        if (FactionAffiliation.reputation(p, q.town) < q.config.reputation()) return REPUTATION;
        if (!q.banner && remaining(p, q) > 0L) return COOLDOWN;
        // Commit or commerce locks and an unready journal are temporary. tick waits on BUSY
        // instead of cancelling.
        if (ColonyCommit.locked(p.level().getServer(), q.town)
                || ColonyCommerce.locked(p.level().getServer(), q.town) || !EconomyJournal.ready()) return BUSY;
        if (!q.banner && q.faction == NpcFaction.HEARTH
                && (!sameTool(p, q) || !repairable(q.tool, t))) return TOOL;
        if (!q.banner && q.faction == NpcFaction.ARCHIVES && q.survey == null) return ROUTE;
        var needed = inputs(q, t);
        if (needed.entrySet().stream().anyMatch(e -> count(s, e.getKey()) < e.getValue())) {
            return STOCK;
        }
        // Rations also require a town-wide food reserve of at least 10 bread, cooked cod and
        // cooked salmon combined, beyond the counter's own stock.
        if (!q.banner && q.faction == NpcFaction.WOODLAND && t.count(Items.BREAD) + t.count(Items.COOKED_COD)
                + t.count(Items.COOKED_SALMON) < 10) return STOCK;
        var test = ProfessionTransaction.inventory(p);
        // Payment and banner materials are checked separately first, so shortages report PAYMENT
        // or STOCK instead of SPACE.
        if (!ProfessionTransaction.take(p, test, Items.EMERALD, price(q))) return PAYMENT;
        if (q.banner) {
            for (var e : FactionBanners.materials(q.faction).entrySet()) {
                if (!ProfessionTransaction.take(p, test, e.getKey(), e.getValue())) return STOCK;
            }
        }
        if (stage(p, q, t, s, false) == null) return SPACE;
        return q.total > 0 ? WORKING : READY;
    }

    /**
     * Computes the survey for the currently selected route. This is allowed only before a job
     * starts and while the villager still staffs the counter.
     */
    public static boolean survey(ServerPlayer p, Quote q) {
        if (!valid(p, q) || q.total > 0 || q.routes.isEmpty() || !FactionCounter
                .staff(p, town(p, q), npc(p, q), q.faction)) return false;
        q.survey = FactionRouteGuide.survey(
                p,
                town(p, q),
                q.faction,
                q.config,
                q.routes.get(q.route)).orElse(null);
        return q.survey != null;
    }

    public static void next(ServerPlayer p, Quote q) {
        if (!valid(p, q) || q.total != 0 || q.routes.isEmpty()) return;
        // Wraps around the route list, so with 3 routes index 2 moves to 0. The survey is cleared
        // and must be recomputed.
        q.route = (q.route + 1) % q.routes.size();
        q.survey = null;
    }

    public static boolean start(ServerPlayer p, Quote q, boolean banner) {
        if (!valid(p, q) || q.total > 0) return false;
        // Set before status, because price and inputs depend on banner mode. It is reset on
        // failure so a refused banner attempt does not leave the quote in banner mode.
        q.banner = banner;
        var result = status(p, q);
        if (result != READY) {
            q.banner = false;
            notice(p, result);
            return false;
        }
        var v = npc(p, q);
        // Refuses when the villager is in any vanilla trade or running another player's job on
        // this level.
        if (v.getTradingPlayer() != null || QUOTES.entrySet().stream().anyMatch(e -> e.getKey() != p
                && e.getValue().level == q.level && e.getValue().npc.equals(q.npc) && e.getValue().total > 0)) {
            q.banner = false;
            notice(p, BUSY);
            return false;
        }
        // Total is in progress units, and tick adds 5 per call, so a banner finishes after 4
        // calls.
        q.total = banner ? 20 : switch (q.faction) {
            case WOODLAND -> q.config.rationTicks();
            case HEARTH -> q.config.repairTicks();
            case ARCHIVES -> q.config.guideTicks();
        };
        q.health = p.getHealth();
        q.npcHealth = v.getHealth();
        // Holding the villager as trading partner blocks other trades until complete or cancel
        // releases it.
        v.setTradingPlayer(p);
        v.getNavigation().stop();
        return true;
    }

    /**
     * Requires a WORKING status and, for guide books, a survey that is still current. The quote is
     * then removed and the villager released before committing, so a second tick cannot complete
     * it again. The callback repeats the key checks and stages with mutate true.
     */
    private static boolean complete(ServerPlayer p, Quote q) {
        if (status(p, q) != WORKING || !(q.banner
                || q.faction != NpcFaction.ARCHIVES
                || FactionRouteGuide.current(p, town(p, q), q.faction, q.config, q.survey))) return false;
        // Two-argument remove only drops the entry if it still maps to this quote.
        QUOTES.remove(p, q);
        var v = npc(p, q);
        if (v != null && v.getTradingPlayer() == p) v.setTradingPlayer(null);
        p.closeContainer();
        return ColonyCommerce.service(p, q.town, () -> {
            var t = town(p, q);
            var s = FactionCounter.store(p.level(), t);
            if (t == null || s == null || !s.id.equals(q.depot)
                    || t.number("faction/revision") != q.revision
                    || !FactionCounter.staff(p, t, v, q.faction)
                    || !q.banner && remaining(p, q) > 0L
                    || FactionAffiliation.reputation(p, q.town) < q.config.reputation()) return false;
            if (!q.banner && q.faction == NpcFaction.ARCHIVES && !FactionRouteGuide
                    .current(p, t, q.faction, q.config, q.survey)) return false;
            var inventory = stage(p, q, t, s, true);
            if (inventory == null) return false;
            if (!q.banner) {
                var key = receipt(p);
                long now = p.level().getGameTime();
                // Prunes expired cooldown receipts before adding one. A new key is refused if
                // 16,384 numbers remain after pruning.
                t.numbers.entrySet().removeIf(e -> e.getKey().startsWith("faction/service/")
                        && e.getValue() <= now);
                if (t.numbers.size() >= 16_384 && !t.numbers.containsKey(key)) return false;
                t.numbers.put(key, now + q.config.serviceCooldown());
            }
            // The player's inventory is replaced only after every check and the store change have
            // succeeded.
            CivicInventory.restore(p, inventory);
            ColonyState.get(p.level().getServer()).setDirty();
            return true;
        });
    }

    /**
     * True while any quote on the villager's level is running a job with it.
     */
    public static boolean busy(Villager v) {
        return QUOTES.values().stream().anyMatch(q -> q.level == v.level()
                && q.npc.equals(v.getUUID()) && q.total > 0);
    }

    public static void tick(MinecraftServer server) {
        // Iterates a copy because cancel and complete remove entries during the loop.
        for (var e : List.copyOf(QUOTES.entrySet())) {
            var p = e.getKey();
            var q = e.getValue();
            if (q.level.getServer() != server) continue;
            // The job counts as watched while this quote's FactionMenu is open, or while a bridged
            // function menu shows the plain inventory.
            boolean open = p.containerMenu instanceof FactionMenu m && m.quote() == q
                    || FunctionMenus.bridged(p) && p.containerMenu == p.inventoryMenu;
            // Invalid quotes are always dropped. A running job is also dropped if the menu closes,
            // either side loses health, the villager is gone, or the player starts using an item.
            if (!valid(p, q) || q.total > 0 && (!open
                    || p.getHealth() < q.health
                    || npc(p, q) == null
                    || npc(p, q).getHealth() < q.npcHealth
                    || p.isUsingItem())) {
                cancel(p);
                continue;
            }
            // Idle quotes stay until they expire or are replaced.
            if (q.total == 0) continue;
            int result = status(p, q);
            if (result == BUSY) continue;
            if (result != WORKING) {
                notice(p, result);
                cancel(p);
                continue;
            }
            var v = npc(p, q);
            v.getLookControl().setLookAt(p, 30.0F, 30.0F);
            v.getNavigation().stop();
            q.progress += 5;
            // If complete fails, the player sees EXPIRED. cancel then does nothing when complete
            // had already removed the quote.
            if (q.progress >= q.total && !complete(p, q)) {
                notice(p, EXPIRED);
                cancel(p);
            }
        }
    }

    public static void cancel(ServerPlayer p) {
        var q = QUOTES.remove(p);
        if (q == null) return;
        var v = npc(p, q);
        // Releases the villager only if it is still trading with this player.
        if (v != null && v.getTradingPlayer() == p) v.setTradingPlayer(null);
    }

    public static void cancel(ServerPlayer p, Quote q) {
        // Ignores stale callers, so an old menu cannot cancel a newer quote.
        if (QUOTES.get(p) == q) cancel(p);
    }

    /**
     * Cancels the quotes of players on this server, then clears the affiliation, route guide and
     * campaign state kept for it.
     */
    public static void clear(MinecraftServer s) {
        for (var p : List.copyOf(QUOTES.keySet())) {
            if (p.level().getServer() == s) cancel(p);
        }
        FactionAffiliation.clear(s);
        FactionRouteGuide.clear(s);
        TradeRouteCampaign.clear(s);
    }
}
