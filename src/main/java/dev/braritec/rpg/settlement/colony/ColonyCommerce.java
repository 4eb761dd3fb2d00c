/*
 * Runs villager trades and faction services for player-backed colony towns inside EconomyJournal
 * transactions, so that colony stock and player inventory change together. CURRENT records, for
 * each server, the one town being processed. snapshot, restore and persist, registered once as the
 * "colony_simulation" part, use CURRENT to serialize just that town. service and submit set
 * CURRENT before the transaction and remove it if the transaction fails. On a later tick, once the
 * journal is ready, tick clears CURRENT and reopens trade screens queued after successful trades.
 * Until then, locked reports that town as busy.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionEvidence;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.CivicInventory;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicTrades;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.storage.LevelResource;

public final class ColonyCommerce {
    /**
     * Static flag, so registration happens once per loaded class, not once per server.
     */
    private static boolean registered;
    /**
     * Holds at most one town per server. A later put replaces any earlier town.
     */
    private static final Map<MinecraftServer,String> CURRENT = new WeakHashMap<>();
    private record Reopen(UUID merchant, String dimension) {}
    /**
     * Players whose colony trade succeeded and whose trading screen should reopen on the next
     * tick.
     */
    private static final Map<ServerPlayer,Reopen> REOPEN = new WeakHashMap<>();
    private ColonyCommerce() {}
    public static void initializeEconomy() {
        if (registered) return;
        registered = true;
        EconomicAttachments.register("colony_simulation", new EconomicAttachments.Part(
                ColonyCommerce::snapshot, ColonyCommerce::restore, ColonyCommerce::persist));
    }
    /**
     * True only for the town in CURRENT, and only while the journal is not ready. Every other town
     * is never locked here.
     */
    public static boolean locked(MinecraftServer server, String town) {
        return town.equals(CURRENT.get(server)) && !EconomyJournal.ready();
    }
    public static boolean service(ServerPlayer player, String town, BooleanSupplier mutation) {
        return service(player, town, Set.of(), mutation);
    }
    public static boolean service(ServerPlayer player, String town,
            Set<String> additional, BooleanSupplier mutation) {
        // Only these three extra parts may be attached. Any other name rejects the service before
        // anything changes. An empty set always passes.
        if (!Set.of("sealed_cargo","finances","justice").containsAll(additional)) return false;
        var parts = new LinkedHashSet<String>(additional);
        parts.add("colony_simulation");
        var server = player.level().getServer();
        var colony = ColonyState.get(server).town(town);
        // Every gate must pass: journal ready, neither commit nor commerce lock held, town known
        // and coherent, and the player capturable by the arena journal.
        if (!EconomyJournal.ready() || ColonyCommit.locked(server, town) || locked(server, town)
                || colony == null || !ColonyCommit.coherent(player.level(), colony, List.of())
                || !ArenaJournal.canCapture(player)) return false;
        // Must be set before runAttached, because snapshot reads CURRENT to decide which town to
        // capture.
        CURRENT.put(server, town);
        boolean accepted = false;
        try {
            accepted = EconomyJournal.runAttached(List.of(player), "colony_faction_service",
                    Set.copyOf(parts), mutation);
            return accepted;
        } finally { if (!accepted) CURRENT.remove(server); }
    }
    /**
     * Only Villager entities count. Towns whose charter origin is "legacy" qualify only when
     * authorized_by_player is above zero. A null result makes available return true and submit
     * return false.
     */
    private static ColonyTown community(AbstractVillager merchant) {
        if (merchant instanceof Villager v) {
            var t = ColonyRuntime.town(v);
            return t != null && (!t.charter.origin().equals("legacy")
                    || t.number("authorized_by_player") > 0) ? t : null;
        }
        return null;
    }
    /**
     * Sums counts of stacks with the same item and components across all non-retired stores.
     */
    private static int count(ColonyTown t, ItemStack wanted) {
        return t.stores.values().stream().filter(s -> !s.retired).flatMap(s -> s.items.stream())
                .filter(s -> ItemStack.isSameItemSameComponents(s, wanted)).mapToInt(ItemStack::getCount).sum();
    }
    /**
     * Merchants without a colony are always available. Bread keeps a reserve of min(6, residents):
     * with 10 residents the floor is 6, so an offer of 4 bread needs at least 10 in stock.
     */
    public static boolean available(AbstractVillager merchant, MerchantOffer offer) {
        var t = community(merchant);
        if (t == null) return true;
        if (ColonyCommit.locked(merchant.level().getServer(), t.charter.town())
                || locked(merchant.level().getServer(), t.charter.town())
                || !ColonyCommit.coherent((ServerLevel) merchant.level(), t, List.of())) return false;
        int floor = offer.getResult().is(Items.BREAD)
                ? Math.min(6, ColonyRuntime.residents((ServerLevel) merchant.level(), t).size()) : 0;
        return count(t, offer.getResult()) >= offer.getResult().getCount() + floor;
    }
    /**
     * When stock is short it returns null and changes nothing. Otherwise it shrinks matching
     * stacks in store iteration order until the amount is met, and returns copies of exactly what
     * was removed.
     */
    private static List<ItemStack> takeExact(ColonyTown t, ItemStack wanted) {
        if (count(t, wanted) < wanted.getCount()) return null;
        int remaining = wanted.getCount();
        var supplied = new ArrayList<ItemStack>();
        for (var store : t.stores.values()) {
            if (store.retired) continue;
            for (var s : store.items) if (remaining > 0 && ItemStack.isSameItemSameComponents(s, wanted)) {
                int n = Math.min(remaining, s.getCount());
                supplied.add(s.copyWithCount(n)); s.shrink(n); remaining -= n;
            }
        }
        return supplied;
    }
    /**
     * Scans only slots 0 to 35 and skips slots the platform reports as locked. It shrinks the
     * given list in place, so a false result still leaves that list partly changed.
     */
    private static boolean takeExact(ServerPlayer p, List<ItemStack> inventory, ItemStack wanted) {
        int remaining = wanted.getCount();
        for (int slot = 0; slot < 36 && remaining > 0; slot++) {
            if (!CivicRuntime.platform().unlocked(p, slot)) continue;
            var s = inventory.get(slot);
            if (ItemStack.isSameItemSameComponents(s, wanted)) {
                int n = Math.min(remaining, s.getCount()); s.shrink(n); remaining -= n;
            }
        }
        return remaining == 0;
    }
    /**
     * Returns false only for merchants without a colony. Every other path returns true, refusals
     * included.
     */
    public static boolean submit(ServerPlayer player, Merchant trader, MerchantContainer slots) {
        if (!(trader instanceof AbstractVillager merchant) || community(merchant) == null) return false;
        var offer = slots.getActiveOffer();
        // The trade is refused while the player is carrying an item on the cursor.
        if (!CivicTrades.mayTake(player, trader, offer) || !available(merchant, offer)
                || !player.containerMenu.getCarried().isEmpty()) return true;
        var first = slots.getItem(0).copy(); var second = slots.getItem(1).copy();
        var firstLeft = first.copy(); var secondLeft = second.copy();
        // offer.take consumes cost from the copies, so they are reset before trying the slots in
        // swapped order.
        if (!offer.take(firstLeft, secondLeft)) {
            firstLeft = first.copy(); secondLeft = second.copy();
            if (!offer.take(secondLeft, firstLeft)) return true;
        }
        // Payment is what take consumed from each slot. A slot with 20 emeralds and 12 left after
        // take adds 8 emeralds.
        var payment = new ArrayList<ItemStack>();
        if (first.getCount() > firstLeft.getCount()) payment.add(first.copyWithCount(
                first.getCount() - firstLeft.getCount()));
        if (second.getCount() > secondLeft.getCount()) payment.add(second.copyWithCount(
                second.getCount() - secondLeft.getCount()));
        if (payment.isEmpty()) return true;
        // Dry run on a preview inventory. Both slot stacks must fit back, each payment must be
        // removable, and the result must fit, all before any transaction starts. The preview is
        // only used for this check.
        var preview = ProfessionTransaction.inventory(player);
        if (!ProfessionTransaction.give(player, preview, first)
                || !ProfessionTransaction.give(player, preview, second)) return true;
        for (var due : payment) if (!takeExact(player, preview, due)) return true;
        if (!ProfessionTransaction.give(player, preview, offer.getResult().copy())) return true;
        var t = community(merchant); String town = t.charter.town();
        // The container is closed before committing; the transaction then works on a fresh
        // inventory read.
        player.closeContainer();
        if (!ArenaJournal.canCapture(player)) {
            player.sendOverlayMessage(ColonyRuntime.text("trade_incompatible"));
            return true;
        }
        // Tells snapshot which town to capture for this transaction.
        CURRENT.put(player.level().getServer(), town);
        boolean ok = EconomyJournal.runAttached(List.of(player), "colony_external_trade",
                Set.of("colony_simulation"), () -> {
            var current = ColonyState.get(player.level().getServer()).town(town);
            // The town is looked up again by name and availability is checked again inside the
            // transaction; either failing aborts it.
            if (current == null || !available(merchant, offer)) return false;
            var inventory = ProfessionTransaction.inventory(player);
            for (var due : payment) if (!takeExact(player, inventory, due)) return false;
            var result = offer.getResult().copy();
            // Order matters: the result goes to the player, then leaves colony stock, then the
            // payment enters colony stock. Any step returning false aborts the whole run.
            if (!ProfessionTransaction.give(player, inventory, result) || takeExact(current, result) == null || !current.putAll(payment)) return false;
            // Writes the working inventory back to the player. The trading player is set only
            // around CivicTrades.traded and always cleared afterwards.
            CivicInventory.restore(player, inventory); merchant.setTradingPlayer(player);
            try { CivicTrades.traded(merchant, offer); } finally { merchant.setTradingPlayer(null); }
            offer.increaseUses();
            if (merchant instanceof Villager v) {
                // Stored XP becomes max(villager XP, stored XP) plus the offer's XP, capped at
                // 100000. With villager XP 40, stored 55 and an offer of 10, the stored value
                // becomes 65.
                current.numbers.put("merchant_xp/" + v.getUUID(), Math.min(100000L,
                        Math.max(v.getVillagerXp(), current.number("merchant_xp/" + v.getUUID())) + offer.getXp()));
            }
            if (ProfessionWork.ready()) {
                ProfessionEvidence.event(player, Profession.TRADING, "colony_trade/"
                        + merchant.getUUID() + "/" + BuiltInRegistries.ITEM.getKey(result.getItem()), 4, 1);
            }
            ColonyState.get(player.level().getServer()).setDirty();
            return true;
        });
        // Success queues a screen reopen for the next tick; failure releases CURRENT at once.
        if (ok) REOPEN.put(player, new Reopen(merchant.getUUID(), player.level().dimension().identifier().toString()));
        else CURRENT.remove(player.level().getServer());
        return true;
    }
    private static CompoundTag snapshot(MinecraftServer server) {
        String id = CURRENT.get(server);
        var town = ColonyState.get(server).town(id);
        // Throws when no town is found for the id recorded in CURRENT, so the transaction cannot
        // capture state.
        if (town == null) throw new IllegalStateException("Trade colony unavailable");
        var tag = new CompoundTag(); tag.putString("town", id);
        tag.put("value", ColonyTown.CODEC.encodeStart(server.registryAccess().createSerializationContext(
                NbtOps.INSTANCE), town).getOrThrow());
        return tag;
    }
    private static void restore(MinecraftServer server, CompoundTag tag) {
        String id = tag.getStringOr("town", "");
        var town = ColonyTown.CODEC.parse(server.registryAccess().createSerializationContext(
                NbtOps.INSTANCE), tag.getCompoundOrEmpty("value")).getOrThrow();
        // The decoded charter must name the same town as the tag before it replaces the live
        // entry.
        if (!town.charter.town().equals(id)) throw new IllegalArgumentException("Trade colony identity mismatch");
        ColonyState.get(server).towns.put(id, town);
        ColonyState.get(server).setDirty();
    }
    /**
     * Read-modify-write of the world's colony data file that replaces only this town's entry.
     * Reads are capped at 32L << 20 = 33,554,432 bytes. After the atomic write the file is read
     * back, and the stored entry must equal the delta, or an IOException is thrown.
     */
    private static void persist(MinecraftServer server, CompoundTag delta) throws IOException {
        var path = Identifier.parse("braritec_rpg:colony_simulation.dat")
                .resolveAgainst(server.getWorldPath(LevelResource.ROOT).resolve("data"));
        var root = Files.exists(path) ? NbtIo.readCompressed(path, NbtAccounter.create(32L << 20))
                : new CompoundTag();
        var data = root.getCompoundOrEmpty("data");
        var towns = data.getCompoundOrEmpty("colonies");
        towns.put(delta.getStringOr("town", ""), delta.getCompoundOrEmpty("value"));
        data.putInt("schema", 1); data.put("colonies", towns); root.put("data", data);
        // Stamps the file with the running game's data version so the saved NBT carries its format
        // version.
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        var output = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, output); ArenaFiles.atomic(path, output.toByteArray());
        CompoundTag checked = NbtIo.readCompressed(path, NbtAccounter.create(32L << 20));
        if (!checked.getCompoundOrEmpty("data").getCompoundOrEmpty("colonies")
                .getCompoundOrEmpty(delta.getStringOr("town", ""))
                .equals(delta.getCompoundOrEmpty("value")))
            throw new IOException("Community stock checkpoint failed");
    }
    /**
     * Does nothing while the journal is not ready. Once it is ready, CURRENT is cleared, which
     * releases locked for that town.
     */
    public static void tick(MinecraftServer server) {
        if (!EconomyJournal.ready()) return; CURRENT.remove(server);
        // Iterates over a copy, because entries are removed inside the loop.
        for (var entry : List.copyOf(REOPEN.entrySet())) {
            var p = entry.getKey();
            if (p.level().getServer() != server) continue;
            // Each queued entry is removed whether or not the screen reopens, so a failed reopen
            // is never retried.
            REOPEN.remove(p);
            if (!p.isAlive() || p.hasDisconnected() || p.containerMenu != p.inventoryMenu
                    || !p.level().dimension().identifier().toString().equals(entry.getValue().dimension()))
                continue;
            var merchant = p.level().getEntity(entry.getValue().merchant());
            // Distance squared under 64 means within 8 blocks. The player must also be allowed at
            // the merchant's position.
            if (merchant instanceof AbstractVillager v && p.distanceToSqr(v) < 64
                    && CivicRuntime.allowed(p, v.blockPosition(), false)) {
                v.setTradingPlayer(p);
                v.openTradingScreen(p, v.getDisplayName(),
                        v instanceof Villager type ? type.getVillagerData().level() : 1);
            }
        }
    }
    /**
     * Raises the villager's XP to the remembered value if that is higher. The level then rises by
     * at most one step per call and never past 5.
     */
    public static void resident(Villager v, ColonyTown town) {
        long remembered = town.number("merchant_xp/" + v.getUUID());
        if (remembered > v.getVillagerXp()) v.setVillagerXp((int) remembered);
        int level = v.getVillagerData().level();
        if (level < 5 && v.getVillagerXp() >= VillagerData.getMaxXpPerLevel(level))
            v.setVillagerData(v.getVillagerData().withLevel(level + 1));
    }
    public static void clear(MinecraftServer server) {
        // Drops this server's in-flight town and every queued reopen for its players.
        CURRENT.remove(server); REOPEN.keySet().removeIf(p -> p.level().getServer() == server);
    }
}
