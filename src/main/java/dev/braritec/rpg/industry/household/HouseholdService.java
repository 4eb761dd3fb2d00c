/*
 * Server-side checks and ledger edits for household play: marriages, proposal offers, guardianship
 * of villager children, and legacy items left for an heir. A household book used on a lectern
 * leads to useLectern and then open, which shows a HouseholdMenu or, for bridged players,
 * HouseholdForms. Menu actions come back through perform, which edits one CompoundTag ledger held
 * by HouseholdState. Access checks build on each other: view decides whether a player may use the
 * book at all, anchor whether a block may be used, and near and ceremony combine these for
 * two-player actions. The read helpers (offer, legacies, deposited, deathProof) share the ledger's
 * tag layout with perform.
 */
package dev.braritec.rpg.industry.household;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.ui.FunctionMenus;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.permissions.EquipmentBoundary;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyTown;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.LoggerFactory;

public final class HouseholdService {
    /**
     * Every key gets the same prefix, so text("title") resolves to household.braritec_rpg.title.
     */
    public static MutableComponent text(String key, Object... args) { return Component.translatable("household.braritec_rpg." + key, args); }
    /**
     * Returns PASS unless a household book in the main hand is used on a lectern, so other
     * interactions go on as usual; once it is that case, a failed check returns FAIL with an
     * overlay message instead of passing.
     */
    public static InteractionResult useLectern(ServerPlayer p, InteractionHand hand, BlockPos at) {
        if (hand != InteractionHand.MAIN_HAND || !(p.getMainHandItem().getItem() instanceof HouseholdBookItem) || !p.level().getBlockState(at).is(Blocks.LECTERN)) return InteractionResult.PASS;
        // Requires no other open container and nothing on the cursor, so the household menu never
        // opens over another menu or leaves a carried stack behind.
        if (!view(p) || p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty() || !anchor(p, p.level(), at, true)) { p.sendOverlayMessage(text("lectern_denied")); return InteractionResult.FAIL; }
        open(p, at, null); return InteractionResult.SUCCESS;
    }
    /**
     * Every condition must hold, and the null check comes first so the chain stops before any call
     * on p; platform() is checked for null before authorized is called on it.
     */
    public static boolean view(ServerPlayer p) { return p != null && p.isAlive() && !p.hasDisconnected() && !p.isCreative() && !p.isSpectator() && !p.isPassenger() && !p.isUsingItem() && p.getMainHandItem().getItem() instanceof HouseholdBookItem && EconomyRealm.playerView(p) && !SurvivalCombat.active(p) && !WoundedService.down(p) && CivicRuntime.platform() != null && CivicRuntime.platform().authorized(p); }
    public static void open(ServerPlayer p, BlockPos anchor, Villager child) {
        // The same guards as useLectern run again because open can also be called with a villager
        // child: the child must be in the same level, within 6 blocks (36 squared), in sight, and
        // at a usable position. A null anchor skips the lectern check.
        if (!view(p) || p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty() || child != null && (child.level() != p.level() || p.distanceToSqr(child) > 36 || !p.hasLineOfSight(child) || !anchor(p, p.level(), child.blockPosition(), false)) || anchor != null && !anchor(p, p.level(), anchor, true)) return;
        if (FunctionMenus.bridged(p)) { HouseholdForms.open(p, anchor, child); return; }
        p.openMenu(new SimpleMenuProvider((id, inv, who) -> new HouseholdMenu(id, inv, p, anchor, child), text("title")));
    }
    /**
     * Chunk coordinates come from >> 4 (x = -17 gives chunk -2). getChunkNow yields null for a
     * chunk that is not loaded, so no chunk is loaded here. Distance is measured to the block
     * centre and capped at 36, which is 6 blocks squared; the fortification and territory hooks
     * must also allow the player.
     */
    public static boolean anchor(ServerPlayer p, ServerLevel level, BlockPos pos, boolean lectern) { return p.level() == level && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null && p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 36.0D && (!lectern || level.getBlockState(pos).is(Blocks.LECTERN)) && FortificationHooks.get().use(p, pos) && TerritoryCompatibility.allows(level, pos, p.getUUID(), TerritoryCompatibility.Action.ACCESS); }
    /**
     * b must pass view itself, be within 8 blocks (64 squared) and in sight, and map to a
     * different AccountRuntime identity than a. A null b or the same player returns false before
     * anything else is checked.
     */
    public static boolean near(ServerPlayer a, ServerPlayer b) { return b != null && b != a && view(b) && a.level() == b.level() && a.distanceToSqr(b) <= 64.0D && a.hasLineOfSight(b) && !AccountRuntime.identity(a.getUUID()).equals(AccountRuntime.identity(b.getUUID())); }
    // Both players must reach a bell with a lectern close to it.
    public static boolean ceremony(ServerPlayer a, ServerPlayer b) {
        if (!near(a, b)) return false;
        // Scans the inclusive 7x5x7 box around a for a bell that both players can anchor.
        // Positions in chunks that are not loaded are skipped before getBlockState.
        for (BlockPos pos : BlockPos.betweenClosed(a.blockPosition().offset(-3,-2,-3), a.blockPosition().offset(3,2,3))) {
            if (a.level().getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null || !a.level().getBlockState(pos).is(Blocks.BELL) || !anchor(a, a.level(), pos, false) || !anchor(b, b.level(), pos, false)) continue;
            // For each such bell, a 5x3x5 box around it must hold a lectern that both players can
            // anchor; the first match ends the search with true.
            for (BlockPos q : BlockPos.betweenClosed(pos.offset(-2,-1,-2), pos.offset(2,1,2))) if (a.level().getChunkSource().getChunkNow(q.getX() >> 4, q.getZ() >> 4) != null && a.level().getBlockState(q).is(Blocks.LECTERN) && anchor(a, a.level(), q, true) && anchor(b, b.level(), q, true)) return true;
        }
        return false;
    }
    /**
     * Candidates are sorted by UUID string so the list order is stable, and capped at 16.
     */
    public static List<ServerPlayer> nearby(ServerPlayer p) { return p.level().getServer().getPlayerList().getPlayers().stream().filter(other -> near(p, other)).sorted(Comparator.comparing(other -> other.getUUID().toString())).limit(16).toList(); }
    /**
     * Returns the smallest id, in string order, of a live offer sent to or from the player, or an
     * empty string if there is none. A missing expires value reads as 0, so the offer counts as
     * expired; expired offers are only skipped here, not removed.
     */
    public static String offer(CompoundTag data, UUID player, long now) { CompoundTag offers = data.getCompoundOrEmpty("offers"); return offers.keySet().stream().filter(id -> { var o = offers.getCompoundOrEmpty(id); return o.getLongOr("expires", 0L) > now && (o.getStringOr("to", "").equals(player.toString()) || o.getStringOr("from", "").equals(player.toString())); }).sorted().findFirst().orElse(""); }
    // Legacies with a state below 2 still hold their item.
    public static List<String> legacies(CompoundTag data, UUID player) { CompoundTag all = data.getCompoundOrEmpty("legacies"); String id = player.toString(); return all.keySet().stream().filter(key -> { var item = all.getCompoundOrEmpty(key); return item.getIntOr("state", 2) < 2 && (item.getStringOr("owner", "").equals(id) || item.getStringOr("heir", "").equals(id)); }).sorted().toList(); }
    /**
     * The child must be a living baby within 6 blocks and in sight, from a town whose charter is
     * enabled and which the player may manage. Its identity origin must equal that town, and the
     * player must be able to anchor at its position.
     */
    public static boolean eligibleWard(ServerPlayer p, Villager v) { if (v == null || v.level() != p.level() || !v.isAlive() || !v.isBaby() || p.distanceToSqr(v) > 36 || !p.hasLineOfSight(v)) return false; ColonyTown town = ColonyRuntime.town(v); return town != null && town.charter.enabled() && ColonyRuntime.mayManage(p, town.charter.town()) && CivicRuntime.identity(v).origin().equals(town.charter.town()) && anchor(p, p.level(), v.blockPosition(), false); }
    /**
     * Checks run in a fixed order and the first one that fails picks the code, with 13 when all
     * pass. For example, a distant child of another town returns 16, not 19, because the town test
     * comes first. Unlike eligibleWard, this also requires the charter owner to be the player.
     */
    public static int wardBlockedStatus(ServerPlayer p, Villager v) {
        if (v == null || !v.isAlive() || v.level() != p.level()) return 19;
        if (!v.isBaby()) return 15;
        ColonyTown town = ColonyRuntime.town(v);
        if (town == null || !CivicRuntime.identity(v).origin().equals(town.charter.town())) return 16;
        if (!town.charter.enabled()) return 17;
        if (!town.charter.owner().equals(p.getStringUUID())) return 18;
        if (p.distanceToSqr(v) > 36 || !p.hasLineOfSight(v)) return 19;
        if (!ColonyRuntime.mayManage(p, town.charter.town()) || !anchor(p, p.level(), v.blockPosition(), false)) return 20;
        return 13;
    }
    /**
     * Only slots 0 to 35 qualify, and never the selected hotbar slot, which holds the book since
     * view requires it in the main hand. The count must not exceed the stack's maximum.
     */
    public static boolean depositable(ServerPlayer p, int slot, ItemStack item) { return slot >= 0 && slot < 36 && slot != p.getInventory().getSelectedSlot() && !item.isEmpty() && item.getCount() <= item.getMaxStackSize() && CivicRuntime.platform().unlocked(p, slot) && EquipmentBoundary.transferable(item); }
    /**
     * Encodes the stack with the item codec and rejects it when the encoded text is longer than
     * 16384 characters, the same limit perform applies to deposits. An encoding failure returns
     * false.
     */
    public static boolean supportedItem(ServerPlayer p, ItemStack item) { try { return !item.isEmpty() && ItemStack.CODEC.encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), item).getOrThrow().toString().length() <= 16384; } catch (RuntimeException invalid) { return false; } }
    /**
     * Remaining durability is max damage minus damage, floored at 0; for example, 250 with 40
     * damage shows 210/250. Enchantments from both the regular and the stored component each get
     * their own line.
     */
    public static Component itemDescription(ItemStack item) { if (item.isEmpty()) return text("no_item"); MutableComponent out = text("legacy_item", item.getHoverName(), item.getCount()); if (item.isDamageableItem()) out.append(" · ").append(text("durability", Math.max(0, item.getMaxDamage() - item.getDamageValue()), item.getMaxDamage())); for (var key : List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS)) { ItemEnchantments enchantments = item.get(key); if (enchantments != null) for (var enchantment : enchantments.keySet()) out.append("\n").append(Enchantment.getFullname(enchantment, enchantments.getLevel(enchantment))); } return out; }
    /**
     * Empty or finished legacies (state 2 or more) give EMPTY. Otherwise the item tag is decoded,
     * and a missing tag or a failed decode throws; inside perform that exception is caught.
     */
    public static ItemStack deposited(ServerPlayer p, CompoundTag legacy) { return legacy.isEmpty() || legacy.getIntOr("state", 2) >= 2 ? ItemStack.EMPTY : ItemStack.CODEC.parse(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), legacy.getCompound("item").orElseThrow()).getOrThrow(); }
    /**
     * The dimension must match and the packed position must pass anchor without a lectern
     * requirement.
     */
    public static boolean atLegacy(ServerPlayer p, CompoundTag legacy) { return !legacy.isEmpty() && legacy.getStringOr("dimension", "").equals(p.level().dimension().identifier().toString()) && anchor(p, p.level(), BlockPos.of(legacy.getLongOr("position", 0L)), false); }
    // -1 when the owner's deaths are unknown, 1 once the owner has died since depositing, 0 otherwise.
    public static int deathProof(ServerPlayer p, CompoundTag legacy) { if (legacy.isEmpty() || legacy.getIntOr("state", 2) != 0) return 0; int count = HouseholdDeaths.count(p.level().getServer(), UUID.fromString(legacy.getStringOr("owner", ""))); return count < 0 ? -1 : count > legacy.getIntOr("deaths", Integer.MAX_VALUE) ? 1 : 0; }
    /**
     * Returns true only when the final replace succeeds. Config, menu validity and journal
     * readiness are checked before the journal is entered.
     */
    public static boolean perform(HouseholdMenu menu, int action) {
        ServerPlayer p = menu.owner(); var server = p.level().getServer(); HouseholdConfig cfg = HouseholdConfig.get(server).orElse(null);
        if (cfg == null || !cfg.enabled() || !menu.stillValid(p) || !EconomyJournal.ready()) return false;
        try { return EconomyJournal.runHouseholdContainer(p, menu, () -> {
            // Inside the journal the menu is checked again, and the current record must be the
            // same object the menu saw. If any change was committed since then, the action is
            // refused. Times use the overworld game clock, so every dimension shares it.
            if (!menu.stillValid(p)) return false; HouseholdState state = HouseholdState.get(server); HouseholdState.Record before = state.record(); if (before != menu.recordAtView()) return false; CompoundTag data = before.data(); String player = p.getStringUUID(); long now = server.overworld().getGameTime(); CompoundTag marriages = data.getCompoundOrEmpty("marriages"), offers = data.getCompoundOrEmpty("offers");
            if (action == 5) { // propose
                // getPlayer may return null, which near rejects. Neither player may be married,
                // and the count of marriage entries (one per person) must be below the maximum.
                // Cooldown example: with a wait of 1200, a last proposal at 5000 and now at 5800,
                // 800 < 1200, so the proposal is refused.
                ServerPlayer target = server.getPlayerList().getPlayer(menu.target()); if (!near(p, target) || !ceremony(p, target) || marriages.contains(player) || marriages.contains(target.getStringUUID()) || marriages.size() >= cfg.maximumPeople()) return false; CompoundTag requested = data.getCompoundOrEmpty("requested"); if (requested.contains(player) && now - requested.getLongOr(player, now) < cfg.proposalWaitTicks()) return false;
                // Expired offers are removed first so they neither fill the 1024 cap nor block
                // anyone. The requested map is capped at 8192 unless the player already has an
                // entry, and any live offer that involves either player blocks a new one.
                for (String id : List.copyOf(offers.keySet())) if (offers.getCompoundOrEmpty(id).getLongOr("expires", 0L) <= now) offers.remove(id); if (offers.size() >= 1024 || !requested.contains(player) && requested.size() >= 8192) return false; Set<String> involved = Set.of(player, target.getStringUUID()); for (String id : offers.keySet()) { var o = offers.getCompoundOrEmpty(id); if (involved.contains(o.getStringOr("from", "")) || involved.contains(o.getStringOr("to", ""))) return false; }
                // addExact throws on overflow, and the outer catch turns that into a refusal. Each
                // offer gets a random UUID key, and the proposer's time is recorded for the
                // cooldown.
                var o = new CompoundTag(); o.putString("from", player); o.putString("to", target.getStringUUID()); o.putString("fromName", p.getName().getString()); o.putString("toName", target.getName().getString()); o.putLong("created", now); o.putLong("expires", Math.addExact(now, cfg.proposalTicks())); offers.put(UUID.randomUUID().toString(), o); requested.putLong(player, now); data.put("requested", requested); data.put("offers", offers);
            } else if (action == 6 || action == 7 || action == 8) { // accept, decline or withdraw an offer
                // Acts on the offer captured at view time. Only the recipient may accept; the
                // sender is looked up again and must pass ceremony, which also rejects an offline
                // sender. The check is size + 2 because two mirrored entries are added, one per
                // spouse. After that, every offer involving either spouse is dropped. Only the
                // recipient may decline and only the sender may withdraw.
                String id = menu.offerAtView(); var o = offers.getCompoundOrEmpty(id); if (o.isEmpty() || o.getLongOr("expires", 0L) <= now) return false; boolean recipient = o.getStringOr("to", "").equals(player), sender = o.getStringOr("from", "").equals(player); if (action == 6) { var other = server.getPlayerList().getPlayer(UUID.fromString(o.getStringOr("from", ""))); if (!recipient || !ceremony(p, other) || marriages.contains(player) || marriages.contains(other.getStringUUID()) || marriages.size() + 2 > cfg.maximumPeople()) return false; var a = new CompoundTag(); a.putString("partner", other.getStringUUID()); a.putString("name", p.getName().getString()); a.putString("partnerName", other.getName().getString()); a.putLong("since", now); var b = new CompoundTag(); b.putString("partner", player); b.putString("name", other.getName().getString()); b.putString("partnerName", p.getName().getString()); b.putLong("since", now); marriages.put(player, a); marriages.put(other.getStringUUID(), b); data.put("marriages", marriages); for (String key : List.copyOf(offers.keySet())) { CompoundTag offer = offers.getCompoundOrEmpty(key); if (Set.of(player, other.getStringUUID()).contains(offer.getStringOr("from", "")) || Set.of(player, other.getStringUUID()).contains(offer.getStringOr("to", ""))) offers.remove(key); } } else { if (action == 7 && !recipient || action == 8 && !sender) return false; offers.remove(id); } data.put("offers", offers);
            } else if (action == 11 || action == 12) { // take or give up guardianship of a villager child
                // Wards are keyed by lineage, so a child has at most one guardian. The
                // per-guardian limit is counted by scanning all wards, and only the current
                // guardian may give one up.
                Villager v = menu.child(); if (v == null) return false; String lineage = CivicRuntime.lineage(v).toString(); CompoundTag wards = data.getCompoundOrEmpty("wards"); if (action == 11) { if (!eligibleWard(p, v) || wards.contains(lineage) || wards.size() >= 8192 || wards.keySet().stream().filter(key -> wards.getCompoundOrEmpty(key).getStringOr("guardian", "").equals(player)).count() >= cfg.wardsPerGuardian()) return false; var w = new CompoundTag(); w.putString("guardian", player); w.putString("guardianName", p.getName().getString()); w.putString("name", CivicRuntime.identity(v).fullName()); w.putString("town", CivicRuntime.identity(v).origin()); w.putLong("since", now); wards.put(lineage, w); } else { if (!wards.getCompoundOrEmpty(lineage).getStringOr("guardian", "").equals(player)) return false; wards.remove(lineage); } data.put("wards", wards);
            } else if (action == 10) { // divorce
                // Requires armed state 1, then removes both entries using the stored partner id.
                if (menu.armed() != 1 || !marriages.contains(player)) return false; String partner = marriages.getCompoundOrEmpty(player).getStringOr("partner", ""); marriages.remove(player); marriages.remove(partner); data.put("marriages", marriages);
            } else if (action == 24) { // deposit a legacy item for an heir
                // Needs armed state 2, a nearby heir, and a lectern anchor at the menu's position.
                // The stack in the chosen slot must still match the stack captured at view time.
                ServerPlayer target = server.getPlayerList().getPlayer(menu.target()); BlockPos source = menu.anchor(); if (menu.armed() != 2 || !near(p, target) || source == null || !anchor(p, p.level(), source, true) || menu.inputAtView().isEmpty()) return false; int slot = menu.inputSlot(); ItemStack item = p.getInventory().getItem(slot); if (!depositable(p, slot, item) || !ItemStack.matches(item, menu.inputAtView())) return false;
                // Limits are 8192 entries in total, 512 active, the configured number of active
                // entries per owner, and twice that per heir. The owner's current death stat is
                // stored for deathProof, and the slot is emptied only after the entry is built.
                CompoundTag legacies = data.getCompoundOrEmpty("legacies"); if (legacies.size() >= 8192 || legacies.keySet().stream().filter(key -> legacies.getCompoundOrEmpty(key).getIntOr("state", 2) < 2).count() >= 512 || legacies.keySet().stream().filter(key -> { var t = legacies.getCompoundOrEmpty(key); return t.getIntOr("state", 2) < 2 && t.getStringOr("owner", "").equals(player); }).count() >= cfg.activeLegaciesPerOwner() || legacies.keySet().stream().filter(key -> { var t = legacies.getCompoundOrEmpty(key); return t.getIntOr("state", 2) < 2 && t.getStringOr("heir", "").equals(target.getStringUUID()); }).count() >= cfg.activeLegaciesPerOwner() * 2L) return false; Tag encoded = ItemStack.CODEC.encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), item).getOrThrow(); if (!(encoded instanceof CompoundTag payload) || payload.toString().length() > 16384) return false; CompoundTag t = new CompoundTag(); t.putString("owner", player); t.putString("heir", target.getStringUUID()); t.putString("ownerName", p.getName().getString()); t.putString("heirName", target.getName().getString()); t.putInt("state", 0); t.putInt("deaths", p.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS))); t.putLong("created", now); t.putString("dimension", p.level().dimension().identifier().toString()); t.putLong("position", source.asLong()); t.put("item", payload); legacies.put(UUID.randomUUID().toString(), t); data.put("legacies", legacies); p.getInventory().setItem(slot, ItemStack.EMPTY);
            } else if (action == 19 || action == 20 || action == 25) { // owner reclaim, heir claim, owner release
                // Only active legacies can be handled, and only by a player standing where the
                // item was deposited. Release needs armed state 3, the owner, and state 0, and
                // moves the legacy to state 1.
                CompoundTag legacies = data.getCompoundOrEmpty("legacies"); String id = menu.legacyAtView(); CompoundTag t = legacies.getCompoundOrEmpty(id); if (t.isEmpty() || t.getIntOr("state", 2) >= 2 || !atLegacy(p, t)) return false; boolean owner = t.getStringOr("owner", "").equals(player), heir = t.getStringOr("heir", "").equals(player); int proof = deathProof(p, t); if (action == 25) { if (menu.armed() != 3 || !owner || t.getIntOr("state", 2) != 0) return false; t.putInt("state", 1); } else {
                    // Reclaim needs the owner, state 0 and a proof of 0. Claim needs the heir,
                    // plus a proof of 1 while the legacy is still in state 0; after release the
                    // heir may claim without proof. A null from inserted refuses the action.
                    // Reclaim ends in state 3 and claim in state 2, with the item removed.
                    if (action == 19 && (!owner || t.getIntOr("state", 2) != 0 || proof != 0) || action == 20 && (!heir || t.getIntOr("state", 2) == 0 && proof != 1)) return false; ItemStack item = deposited(p, t); if (!EquipmentBoundary.transferable(item)) return false; List<ItemStack> after = CivicInventory.inserted(p, item); if (after == null) return false; CivicInventory.restore(p, after); t.remove("item"); t.putInt("state", action == 19 ? 3 : 2); }
                legacies.put(id, t); data.put("legacies", legacies);
            } else return false;
            // Commits with replace(before, next). Any RuntimeException (a bad decode, addExact
            // overflow, UUID parsing) shows the recovery message, logs only the exception's class
            // name, and returns false.
            return state.replace(before, before.next(data)); }); } catch (RuntimeException invalid) { p.sendOverlayMessage(text("recovery")); LoggerFactory.getLogger("ForestHouseholds").warn("Household operation refused; original ledger retained ({})", invalid.getClass().getSimpleName()); return false; }
    }
    /**
     * Joins the general, legacy and privacy help texts with blank lines between them.
     */
    public static Component document(ServerPlayer p) { return text("help").append("\n\n").append(text("legacy_help")).append("\n\n").append(text("privacy_help")); }
    /**
     * Looks up the ward record by lineage. An empty record or any runtime failure gives an empty
     * Optional; otherwise the guardian's name is shown.
     */
    public static Optional<Component> guardian(Villager child) { try { CompoundTag record = HouseholdState.get(((ServerLevel)child.level()).getServer()).guardian(CivicRuntime.lineage(child)); return record.isEmpty() ? Optional.empty() : Optional.of(text("biography_guardian", record.getStringOr("guardianName", ""))); } catch (RuntimeException unavailable) { return Optional.empty(); } }
    private HouseholdService() {}
}
