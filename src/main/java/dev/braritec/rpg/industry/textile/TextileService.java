/*
 * Turns a main-hand woven fabric used on a loom into a time-limited quote, opens a form or a
 * TailoringMenu for it, and on confirmation exchanges fabric, yarn and leather for a tunic or
 * trousers. block builds the quote and stores it in QUOTES, keyed by player. valid re-checks
 * everything the quote captured before confirm spends any materials. cancel and clear drop
 * entries. Each player holds at most one quote, and a newer put replaces the older one, which then
 * fails valid's identity check.
 */
package dev.braritec.rpg.industry.textile;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.archaeology.PotteryService;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTextiles;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

public final class TextileService {
    /**
     * Caps how many players may hold a quote at once; a player who already has one can still
     * replace it when the cap is reached.
     */
    private static final int MAX_QUOTES = 128;
    /**
     * Snapshot taken at open time: loom position, hotbar slot, a copy of the held stack, the
     * config then in force, the server tick at which it expires, and a nonce later used as the
     * craft's evidence id.
     */
    public record Quote(ServerPlayer actor, ServerLevel level, BlockPos at, int slot, ItemStack held,
            TextileConfig config, long until, UUID nonce) {}

    /**
     * Keyed by the player object, not the UUID, so a reconnected player with a new object never
     * sees an old quote, and weak keys let entries for dropped player objects disappear.
     */
    private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("textile.braritec_rpg." + key, args);
    }

    /**
     * Requires the player to still be the list's live entry for its UUID, so a stale object left
     * from a reconnect fails; it must also be alive, not spectating, and free of account,
     * tutorial, game, prison and economy holds.
     */
    public static boolean playerContext(ServerPlayer p) {
        return p.connection != null && p.connection.isAcceptingMessages()
                && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p
                && p.isAlive() && !p.isSpectator() && ProfessionWork.ready()
                && !ProfessionWork.invalid(p) && !AccountRuntime.blocked(p)
                && !TutorialService.borrowed(p) && !AdventureGames.borrowed(p)
                && !PrisonService.restricted(p) && !EconomyJournal.locked(p);
    }

    /**
     * Reads QUOTES without pruning, so expiry and connection are checked here; true while any live
     * quote targets this exact loom.
     */
    public static boolean viewing(ServerLevel level, BlockPos at) {
        return QUOTES.values().stream().anyMatch(q -> q.level() == level && q.at().equals(at)
                && q.actor().connection != null && q.actor().connection.isAcceptingMessages()
                && level.getServer().getTickCount() < q.until());
    }

    /**
     * The loom must be loaded, still a loom, and within 8 blocks of the player, since 64 is the
     * squared distance to the block centre; both pottery and civic rules must also allow the
     * player there.
     */
    private static boolean station(ServerPlayer p, BlockPos at) {
        return p.level().hasChunkAt(at) && p.level().getBlockState(at).is(Blocks.LOOM)
                && p.distanceToSqr(at.getX() + .5D, at.getY() + .5D, at.getZ() + .5D) <= 64.0D
                && PotteryService.allowed(p, at)
                && CivicRuntime.allowed(p, at, false);
    }

    /**
     * Returns null when this isn't a main-hand woven fabric on a loom, leaving the interaction
     * unhandled here; once it is, any failed check gives FAIL.
     */
    public static InteractionResult block(ServerPlayer p, ItemStack held, InteractionHand hand,
            BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !held.is(MillCatalog.item("woven_fabric"))
                || !p.level().getBlockState(hit.getBlockPos()).is(Blocks.LOOM)) return null;
        // The player may have no other container open, and the selected hotbar slot must be
        // accessible.
        if (!playerContext(p) || p.containerMenu != p.inventoryMenu
                || !station(p, hit.getBlockPos())
                || !LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot()))
            return InteractionResult.FAIL;
        if (ColonyTextiles.occupied(p.level(), hit.getBlockPos())) {
            p.sendOverlayMessage(text("busy"));
            return InteractionResult.FAIL;
        }
        TextileConfig config = TextileConfig.get(p.level().getServer())
                .filter(TextileConfig::enabled).orElse(null);
        if (config == null) {
            p.sendOverlayMessage(text("paused"));
            return InteractionResult.FAIL;
        }
        // Because && binds tighter than ||, quotes of disconnected players are dropped on any
        // server, while expired quotes are dropped only for this server.
        QUOTES.entrySet().removeIf(entry -> entry.getKey().hasDisconnected()
                || entry.getKey().level().getServer() == p.level().getServer()
                && entry.getValue().until() < p.level().getServer().getTickCount());
        // Example: with 128 live quotes held by others a new player gets "busy", but one of those
        // 128 reopening simply replaces their own entry.
        if (QUOTES.size() >= MAX_QUOTES && !QUOTES.containsKey(p)) {
            p.sendOverlayMessage(text("busy"));
            return InteractionResult.FAIL;
        }
        // The quote lasts 1200 ticks; the held stack is copied so valid can detect later changes
        // to the real stack through ItemStack.matches.
        Quote quote = new Quote(p, p.level(), hit.getBlockPos().immutable(),
                p.getInventory().getSelectedSlot(), held.copy(), config,
                p.level().getServer().getTickCount() + 1200, UUID.randomUUID());
        // Replacing a previous quote makes any menu still bound to the old one fail valid, because
        // QUOTES.get no longer returns it.
        QUOTES.put(p, quote);
        // Bridged players get the form UI; all others get a TailoringMenu bound to the same quote
        // object.
        if (FunctionMenus.bridged(p))
            TextileForms.open(p, quote);
        else
            p.openMenu(new SimpleMenuProvider((id, inv, who) -> new TailoringMenu(id, inv, quote),
                    text("title")));
        return InteractionResult.SUCCESS;
    }

    /**
     * Runs again at each use: the quote must still be the player's current one and unexpired, and
     * the station, slot and exact held stack must be unchanged. The config must be equal and still
     * enabled, and either no container or this quote's TailoringMenu must be open.
     */
    public static boolean valid(Quote q) {
        ServerPlayer p = q.actor();
        return QUOTES.get(p) == q && playerContext(p) && p.level() == q.level()
                && p.level().getServer().getTickCount() < q.until()
                && station(p, q.at()) && TextileConfig.get(p.level().getServer())
                .filter(q.config()::equals).filter(TextileConfig::enabled).isPresent()
                && p.getInventory().getSelectedSlot() == q.slot()
                && ItemStack.matches(p.getMainHandItem(), q.held())
                && LivingTools.inventoryAccess(p, q.slot())
                && (p.containerMenu == p.inventoryMenu
                || p.containerMenu instanceof TailoringMenu menu && menu.quote() == q);
    }

    /**
     * Pattern 0 means tunic and any other value trousers, so callers must limit the pattern
     * themselves, as confirm does to 0 or 1.
     */
    public static int fabric(Quote q, int pattern) {
        return pattern == 0 ? q.config().tunicFabric() : q.config().trousersFabric();
    }

    public static int yarn(Quote q, int pattern) {
        return pattern == 0 ? q.config().tunicYarn() : q.config().trousersYarn();
    }

    public static String garment(int pattern) {
        return pattern == 0 ? "woven_tunic" : "woven_trousers";
    }

    /**
     * All three takes and the give work on the same slots list from
     * ProfessionTransaction.inventory, and commit receives it only after every step has passed.
     */
    public static boolean confirm(Quote q, int pattern) {
        if (pattern < 0 || pattern > 1 || !valid(q)) return false;
        ServerPlayer p = q.actor();
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.take(p, slots, MillCatalog.item("woven_fabric"), fabric(q, pattern))
                || !ProfessionTransaction.take(p, slots, MillCatalog.item("spindle_yarn"), yarn(q, pattern))
                || !ProfessionTransaction.take(p, slots, Items.LEATHER, q.config().leather())) {
            p.sendOverlayMessage(text("materials"));
            return false;
        }
        if (!ProfessionTransaction.give(p, slots, new ItemStack(MillCatalog.item(garment(pattern))))) {
            p.sendOverlayMessage(text("full"));
            return false;
        }
        // Removing the quote before commit means a repeated confirm with the same quote fails
        // valid's identity check.
        QUOTES.remove(p, q);
        // The activity tag is copied, the quote's nonce is recorded as textile_crafts.last, and
        // the tag is committed together with the inventory; the same nonce string serves as the
        // evidence id.
        CompoundTag state = ProfessionWork.activity(p).copy();
        CompoundTag proof = state.getCompoundOrEmpty("textile_crafts");
        proof.putString("last", q.nonce().toString());
        state.put("textile_crafts", proof);
        ProfessionTransaction.commit(p, slots, ProfessionWork.data(p), state);
        ProfessionEvidence.completed(p, Profession.TAILORING, "weaving", q.nonce().toString(), 6);
        p.sendOverlayMessage(text("crafted"));
        return true;
    }

    /**
     * Two-argument remove deletes only when the stored quote is this exact one, so cancelling a
     * stale quote never drops a newer one.
     */
    public static void cancel(Quote q) {
        QUOTES.remove(q.actor(), q);
    }

    /**
     * Drops every quote whose player is on this server, then clears that server's cached textile
     * config.
     */
    public static void clear(MinecraftServer server) {
        QUOTES.keySet().removeIf(p -> p.level().getServer() == server);
        TextileConfig.clear(server);
    }

    private TextileService() {}
}
