/*
 * Runs jewel attunement at an enchanting table. A main-hand right-click with a jewel on a table
 * creates a quote for that player and opens a menu, and confirming the quote spends lapis and
 * binds the held item to the player. Quotes and overlay notices sit in shared weak maps keyed by
 * player, so each player has at most one pending quote. Every step rechecks the session, table
 * reach, the held item and the config against the quote. diagnosis turns the first failing check
 * into a status code, which statusKey maps to a message key, and tick, disconnect and clear prune
 * the maps.
 */
package dev.braritec.rpg.industry.jewelry;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactProjection;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.spell.SpellForgeMenu;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.profession.ProfessionQuality;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.territory.TerritoryCompatibility;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class JewelryService {
    public static final String TUNE = "jewelry_attunement";
    /**
     * Status codes returned by diagnosis; WAITING has no case of its own in statusKey and falls to
     * the "loading" key.
     */
    public static final int READY = 0, MATERIALS = 1, WAIT = 2, KNOWLEDGE = 3, ALREADY = 4, INVALID = 5, RECOVERY = 6, CAPACITY = 7, EXPIRED = 8, WAITING = 9, BRIDGE = 10;
    /**
     * Holds at most one pending quote per player, and a new attune replaces the old one; weak keys
     * let entries drop once a player object is unreachable.
     */
    private static final Map<ServerPlayer, Quote> QUOTES = new WeakHashMap<>();
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    private JewelryService() {}
    /**
     * until is a game-time deadline in ticks, source is a copy of the held stack used to detect
     * later changes, and config is the snapshot that later checks compare against.
     */
    public record Quote(UUID ticket, ServerLevel level, BlockPos at, int slot, ItemStack source, JewelKind kind, JewelryConfig config, long until) {}
    private record Notice(String key, long until) {}

    public static MutableComponent text(String key, Object... args) { return Component.translatable("jewelry.braritec_rpg." + key, args); }
    /**
     * Throttles repeats: a key shown at tick 100 is suppressed through tick 119 and shown again at
     * 120, while a different key is sent at once and replaces the entry.
     */
    public static void notice(ServerPlayer p, String key, Object... args) {
        long now = p.level().getGameTime();
        Notice prior = NOTICES.get(p);
        if (prior != null && prior.key().equals(key) && now < prior.until()) return;
        NOTICES.put(p, new Notice(key, now + 20L));
        p.sendOverlayMessage(text(key, args));
    }

    /**
     * All checks must pass; the player-list lookup makes sure p is the live instance for its UUID
     * rather than a stale one.
     */
    private static boolean session(ServerPlayer p) {
        return p.connection != null && p.connection.isAcceptingMessages()
                && p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p
                && ProfessionWork.ready()
                && !ProfessionWork.invalid(p)
                && ArtifactRuntime.context(p)
                && !AccountRuntime.blocked(p)
                && !TutorialService.borrowed(p)
                && !PrisonService.restricted(p)
                && !EconomyJournal.locked(p)
                && LivingTools.inventoryAccess(p, p.getInventory().getSelectedSlot());
    }
    /**
     * Also requires that no container other than the player's own inventory is open.
     */
    public static boolean context(ServerPlayer p) { return session(p) && p.containerMenu == p.inventoryMenu; }
    public static boolean permitted(ServerPlayer p, BlockPos at) {
        return p.level().hasChunkAt(at)
                && p.level().mayInteract(p, at)
                && ArtifactRuntime.ground(p, at)
                && TerritoryCompatibility.allows(p.level(), at, p.getUUID(), TerritoryCompatibility.Action.CONTROL);
    }
    /**
     * Casts from the eyes to the point; a hit within 1e-3 of the target's squared distance still
     * counts as visible, so a ray stopping on the target's surface passes.
     */
    public static boolean visible(ServerPlayer p, Vec3 at) {
        Vec3 start = p.getEyePosition();
        if (!p.level().hasChunksAt(BlockPos.containing(start), BlockPos.containing(at))) return false;
        BlockHitResult hit = p.level().clip(new ClipContext(start, at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS
                || hit.getLocation().distanceToSqr(start) + 1.0e-3D >= at.distanceToSqr(start);
    }

    private static boolean table(ServerPlayer p, BlockPos at) {
        // 20.25 is 4.5 squared, so the table's center must be within 4.5 blocks of the player's
        // position.
        if (p.position().distanceToSqr(Vec3.atCenterOf(at)) > 20.25D
                || !permitted(p, at)
                || !p.level().getBlockState(at).is(Blocks.ENCHANTING_TABLE)
                || !p.level().hasChunksAt(BlockPos.containing(p.getEyePosition()), at)) return false;
        // The first block the ray hits must be the table itself, so any solid block in between
        // fails the check.
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), Vec3.atCenterOf(at), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(at);
    }

    /**
     * Returns null, not a result, for anything other than a main-hand jewel used on an enchanting
     * table.
     */
    public static InteractionResult attune(ServerPlayer p, ItemStack source, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || source != p.getMainHandItem() || !(source.getItem() instanceof JewelItem item)) return null;
        if (p.level().hasChunkAt(hit.getBlockPos()) && p.level().getBlockState(hit.getBlockPos()).is(Blocks.ENCHANTING_TABLE)) {
            JewelryConfig c = JewelryConfig.get(p.level().getServer()).orElse(null);
            if (c == null || !c.enabled()) { notice(p, "paused"); return InteractionResult.FAIL; }
            // The item must be a single, damageable and not fully worn stack, and a player who was
            // recently hurt is refused.
            if (!context(p) || !table(p, hit.getBlockPos()) || p.hurtTime > 0
                    || source.getCount() != 1 || !source.isDamageableItem()
                    || source.getDamageValue() >= source.getMaxDamage()) { notice(p, "context"); return InteractionResult.FAIL; }
            // Caps pending quotes at 128 across all players; a player who already holds one may
            // still replace it at the cap.
            if (!QUOTES.containsKey(p) && QUOTES.size() >= 128) { notice(p, "capacity"); return InteractionResult.FAIL; }
            // The stored copy lets sourceValid notice any change to the held stack, and the quote
            // lapses 600 ticks after creation.
            Quote q = new Quote(UUID.randomUUID(), p.level(), hit.getBlockPos().immutable(), p.getInventory().getSelectedSlot(), source.copy(), item.kind, c, p.level().getGameTime() + 600L);
            QUOTES.put(p, q);
            JewelryForms.open(p, q);
            return InteractionResult.SUCCESS;
        }
        return null;
    }

    /**
     * Compares by identity, so a replaced or removed quote is no longer current.
     */
    public static boolean current(ServerPlayer p, Quote q) { return q != null && QUOTES.get(p) == q; }
    /**
     * The view holds while the player has no menu open or the jewelry menu for this exact quote,
     * and the live config must still equal the snapshot and be enabled.
     */
    public static boolean validView(ServerPlayer p, Quote q) {
        return current(p, q) && session(p)
                && (p.containerMenu == p.inventoryMenu || p.containerMenu instanceof JewelryMenu m && m.quote() == q)
                && sourceValid(p, q)
                && JewelryConfig.get(p.level().getServer()).filter(q.config()::equals).filter(JewelryConfig::enabled).isPresent();
    }
    /**
     * The same level, an unexpired deadline, an unchanged selected slot and a reachable table are
     * needed, and the slot must still match the copied stack with the same jewel kind in hand.
     */
    private static boolean sourceValid(ServerPlayer p, Quote q) {
        return q.level() == p.level() && q.until() >= p.level().getGameTime() && q.slot() == p.getInventory().getSelectedSlot()
                && table(p, q.at()) && ItemStack.matches(q.source(), p.getInventory().getItem(q.slot()))
                && p.getMainHandItem().getItem() instanceof JewelItem item && item.kind == q.kind();
    }

    /**
     * Sums lapis only from slots 0 to 35 that the player may access and that pass
     * ordinaryCommissionItem.
     */
    public static int availableLapis(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (LivingTools.inventoryAccess(p, i) && ProfessionQuality.ordinaryCommissionItem(p.getInventory().getItem(i), Items.LAPIS_LAZULI)) n += p.getInventory().getItem(i).getCount();
        return n;
    }
    /**
     * Checks run in a fixed order and the first failure wins: ALREADY comes before the knowledge,
     * cooldown and lapis checks, so re-confirming an item that is already bound needs none of
     * them. A player with enough lapis but knowledge 2 gets KNOWLEDGE.
     */
    public static int diagnosis(ServerPlayer p, Quote q) {
        if (q == null || !session(p) || !sourceValid(p, q) || p.hurtTime > 0) return EXPIRED;
        if (FunctionMenus.bridged(p) && !ArtifactProjection.available()) return BRIDGE;
        JewelBinding.Inspection original = JewelBinding.item(p.getMainHandItem());
        JewelBinding.Inspection preference = JewelBinding.preference(p);
        if (original.invalid()
                || preference.invalid()
                || original.mark() != null && original.mark().kind() != q.kind()
                || preference.mark() != null && !preference.mark().owner().equals(p.getUUID())) return INVALID;
        JewelBinding.Active active = JewelBinding.active(p, ProfessionTransaction.inventory(p));
        if (active.invalid()) return INVALID;
        if (original.mark() != null && original.mark().equals(preference.mark()) && original.mark().kind() == q.kind() && original.mark().owner().equals(p.getUUID())) return ALREADY;
        if (SpellForgeMenu.knowledge(p) < 3) return KNOWLEDGE;
        if (!ArtifactToolReceipt.reconcile(p)) return RECOVERY;
        ArtifactLedger ledger = ArtifactLedger.get(p.level().getServer());
        // The ledger is queried with wall-clock milliseconds, unlike the quote deadline, which is
        // measured in game ticks.
        long now = System.currentTimeMillis();
        if (ledger.remainingTool(p.getUUID(), TUNE, now) > 0L) return WAIT;
        if (!ledger.room(p.getUUID(), now)) return CAPACITY;
        if (availableLapis(p) < q.config().attunementLapis()) return MATERIALS;
        return READY;
    }

    public static String statusKey(int status) {
        return switch (status) {
            case READY -> "ready";
            case MATERIALS -> "missing_lapis";
            case WAIT -> "waiting";
            case KNOWLEDGE -> "knowledge";
            case ALREADY -> "already";
            case INVALID -> "invalid";
            case RECOVERY -> "recovery";
            case CAPACITY -> "capacity";
            case EXPIRED -> "expired";
            case BRIDGE -> "bridge_unavailable";
            default -> "loading";
        };
    }
    /**
     * A null menu means the confirm comes from the plain inventory view; otherwise the given menu
     * must be the one open.
     */
    public static boolean confirm(ServerPlayer p, Quote q, JewelryMenu menu) {
        if (!validView(p, q) || menu != null && p.containerMenu != menu
                || menu == null && p.containerMenu != p.inventoryMenu) return false;
        int status = diagnosis(p, q);
        if (status != READY && status != ALREADY) { notice(p, statusKey(status)); return false; }
        // The quote is removed and the menu closed before anything is spent, so a second confirm
        // with the same quote fails the current check.
        QUOTES.remove(p, q);
        p.closeContainer();
        if (status == ALREADY) {
            notice(p, "already");
            return true;
        }
        // Rechecks after closing the menu, now requiring the inventory view, and reruns diagnosis,
        // which must give READY.
        if (!context(p) || !sourceValid(p, q)
                || JewelryConfig.get(p.level().getServer()).filter(q.config()::equals).filter(JewelryConfig::enabled).isEmpty()
                || diagnosis(p, q) != READY) { notice(p, "expired"); return false; }
        JewelryConfig c = q.config();
        long now = System.currentTimeMillis();
        // Works on a list of the inventory; the lapis taken, the bound item and the activity
        // change are applied together by commit.
        List<ItemStack> inventory = ProfessionTransaction.inventory(p);
        // On failure the quote is already gone, so the player has to attune again.
        if (!ProfessionTransaction.take(p, inventory, Items.LAPIS_LAZULI, c.attunementLapis())) {
            notice(p, "lapis", c.attunementLapis());
            return false;
        }
        JewelBinding.Mark mark = new JewelBinding.Mark(UUID.randomUUID(), p.getUUID(), q.kind());
        // Replaces the stack in the quoted slot with a bound version carrying the new mark.
        inventory.set(q.slot(), JewelBinding.bind(inventory.get(q.slot()), mark));
        // Edits a copy so the live activity data stays unchanged until commit.
        CompoundTag activity = ProfessionWork.activity(p).copy();
        activity.put("forest_jewelry_binding", JewelBinding.encode(mark));
        // Records a receipt under TUNE at this time with the config's switch cooldown; reconcile
        // is called once commit has stored it.
        ArtifactToolReceipt.stage(activity, TUNE, now, c.switchCooldown());
        ProfessionTransaction.commit(p, inventory, ProfessionWork.data(p), activity);
        ArtifactToolReceipt.reconcile(p);
        notice(p, "attuned", Component.translatable("item.braritec_rpg." + q.kind().id));
        p.level().playSound(null, q.at(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 0.5f, 1.05f);
        return true;
    }
    /**
     * The two-argument remove drops the entry only if it still maps to q, so cancelling a stale
     * quote leaves a newer one in place.
     */
    public static void cancel(ServerPlayer p, Quote q) { QUOTES.remove(p, q); }
    /**
     * Only reports status: "equipped" when the item's mark equals the player's preference for this
     * kind and owner, otherwise "need_attunement".
     */
    public static void inspect(ServerPlayer p, ItemStack source, JewelKind kind) {
        if (!context(p)) return;
        JewelBinding.Inspection item = JewelBinding.item(source), pref = JewelBinding.preference(p);
        JewelBinding.Active active = JewelBinding.active(p, ProfessionTransaction.inventory(p));
        if (item.invalid() || pref.invalid() || active.invalid()) { notice(p, "invalid"); return; }
        notice(p, item.mark() != null && item.mark().equals(pref.mark()) && item.mark().kind() == kind && item.mark().owner().equals(p.getUUID()) ? "equipped" : "need_attunement");
    }
    /**
     * Drops this server's quotes that no longer pass validView, such as those past their 600-tick
     * deadline or whose slot or item has changed.
     */
    public static void tick(MinecraftServer server) { QUOTES.entrySet().removeIf(e -> e.getKey().level().getServer() == server && !validView(e.getKey(), e.getValue())); }
    public static void disconnect(ServerPlayer p) { QUOTES.remove(p); NOTICES.remove(p); }
    /**
     * Removes every quote and notice whose player belongs to this server, then clears that
     * server's cached config.
     */
    public static void clear(MinecraftServer server) { QUOTES.keySet().removeIf(p -> p.level().getServer() == server); NOTICES.keySet().removeIf(p -> p.level().getServer() == server); JewelryConfig.clear(server); }
}
