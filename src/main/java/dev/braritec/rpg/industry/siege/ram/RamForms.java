/*
 * Tracks short-lived form sessions for ram blocks, one per player, and moves ram heads between a
 * player's inventory and the ram's first slot. open falls back to the vanilla menu when the player
 * has no bridged form UI, and otherwise hands off to the installed provider. view issues a ticket
 * that snapshots the ram's revision and stock, and consume redeems it once, checking that nothing
 * changed and limiting how often each player may consume. tick, inUse and clear prune sessions,
 * and the entry points demand the server thread.
 */
package dev.braritec.rpg.industry.siege.ram;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.turret.TurretInventoryJournal;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class RamForms {
    /**
     * A ticket expires 600 game ticks after issue and is bound to the block's electricId, so a
     * different block entity invalidates it.
     */
    public record View(UUID ticket, ServerPlayer player, ElectricBlockEntity block, UUID binding, long expires,
                       long revision, List<ItemStack> stock) {
    }
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Kept in insertion order so that, at the cap, the first-inserted player entry is evicted
     * first.
     */
    private static final Map<UUID, Long> LAST = new LinkedHashMap<>();
    private static BiConsumer<ServerPlayer, ElectricBlockEntity> provider;
    public static void install(BiConsumer<ServerPlayer, ElectricBlockEntity> value) {
        provider = Objects.requireNonNull(value);
    }
    public static void open(ServerPlayer p, ElectricBlockEntity b) {
        if (!RamAuthority.view(p, b)) return;
        if (!FunctionMenus.bridged(p)) { p.openMenu(b); return; }
        // Any open container is closed first, because view and valid both require the player to be
        // on their own inventory menu.
        p.closeContainer();
        if (provider == null) p.sendOverlayMessage(RamRuntime.text("form_unavailable"));
        else provider.accept(p, b);
    }
    public static View view(ServerPlayer p, ElectricBlockEntity b) {
        if (!p.level().getServer().isSameThread()) throw new IllegalStateException("Ram forms require server authority");
        // At most 128 sessions may exist; a player who already holds one may replace it even at
        // the cap.
        if (!RamAuthority.view(p, b) || p.containerMenu != p.inventoryMenu || (VIEWS.size() >= 128 && !VIEWS.containsKey(p.getUUID()))) return null;
        View v = new View(UUID.randomUUID(), p, b, b.electricId(), p.level().getGameTime() + 600,
                b.node().number("ram_revision"), b.node().snapshot());
        VIEWS.put(p.getUUID(), v);
        return v;
    }
    public static boolean valid(View v) {
        return pValid(v) && v.player().containerMenu == v.player().inventoryMenu && RamAuthority.view(v.player(), v.block());
    }
    private static boolean pValid(View v) {
        return v.block().getLevel() == v.player().level() && !v.block().isRemoved() && v.block().electricId().equals(v.binding())
                && v.player().level().getGameTime() <= v.expires();
    }
    public static boolean consume(View v) {
        if (!v.player().level().getServer().isSameThread()) throw new IllegalStateException("Ram callbacks require server authority");
        // remove(key, value) succeeds only for the exact current ticket, so each ticket redeems
        // once and a ticket replaced by a newer view fails. The revision and the first nine stock
        // slots must then match the snapshot.
        if (!VIEWS.remove(v.player().getUUID(), v) || !valid(v) || v.block().node().number("ram_revision") != v.revision()) return false;
        for (int i = 0; i < 9; i++) if (!ItemStack.matches(v.stock().get(i), v.block().getItem(i))) return false;
        long now = v.player().level().getServer().getTickCount();
        // Entries older than 1200 ticks are dropped, then a consume within 2 ticks of the player's
        // last one fails. Example: last at tick 100, so tick 101 gives 1 and fails while tick 102
        // passes. A missing entry defaults to -5, so a first consume at tick 0 gives 5 and passes.
        LAST.entrySet().removeIf(e -> now - e.getValue() > 1200);
        if (now - LAST.getOrDefault(v.player().getUUID(), -5L) < 2) return false;
        // At 128 tracked players, a newcomer evicts the first-inserted entry.
        if (LAST.size() >= 128 && !LAST.containsKey(v.player().getUUID())) LAST.remove(LAST.keySet().iterator().next());
        LAST.put(v.player().getUUID(), now);
        return true;
    }
    public static void close(View v) { VIEWS.remove(v.player().getUUID(), v); }
    public static boolean inUse(ElectricBlockEntity b) {
        // Invalid views are pruned first. The ram then counts as in use if any live ticket or any
        // player's open RamMenu refers to this exact block.
        VIEWS.values().removeIf(v -> !valid(v));
        return VIEWS.values().stream().anyMatch(v -> v.block() == b) || b.getLevel() instanceof ServerLevel l
                && l.getServer().getPlayerList().getPlayers().stream()
                .anyMatch(p -> p.containerMenu instanceof RamMenu m && m.block() == b);
    }
    public static String transfer(ServerPlayer p, ElectricBlockEntity b, int slot, boolean out) {
        // Returns a translation key. Every rejection returns before anything is altered, and the
        // actual move goes to TurretInventoryJournal.
        if (!p.level().getServer().isSameThread() || !RamAuthority.view(p, b) || b.transferring()
                || RamRuntime.using(b)) return "release_first";
        if (!p.containerMenu.getCarried().isEmpty() || !p.inventoryMenu.getCarried().isEmpty()) return "empty_cursor";
        // Taking out addresses only ram slot 0; putting in needs a player slot from 0 to 35 that
        // LivingTools allows.
        if (slot < 0 || slot >= (out ? 1 : 36) || (!out && !LivingTools.inventoryAccess(p, slot))) return "changed";
        var before = new ArrayList<ItemStack>();
        for (int i = 0; i < 36; i++) before.add(p.getInventory().getItem(i).copy());
        var player = new ArrayList<ItemStack>();
        // The journal receives an untouched baseline (before, stock) and a separately copied
        // proposal (player, machine) for each side.
        for (var stack : before) player.add(stack.copy());
        var stock = b.node().snapshot();
        var machine = new ArrayList<ItemStack>();
        for (var stack : stock) machine.add(stack.copy());
        if (out) {
            var head = machine.get(0);
            if (head.isEmpty()) return "unchanged";
            int free = -1;
            // The removed head goes to the lowest-numbered empty accessible slot.
            for (int i = 0; i < 36; i++) if (player.get(i).isEmpty() && LivingTools.inventoryAccess(p, i)) { free = i; break; }
            if (free < 0) return "inventory_full";
            player.set(free, head.copy());
            machine.set(0, ItemStack.EMPTY);
        } else {
            var head = player.get(slot);
            // RamHeads.of accepts only a single, unbroken, unaltered ram head.
            if (RamHeads.of(head) == null) return "compatible_head";
            if (!machine.get(0).isEmpty()) return "head_occupied";
            machine.set(0, head.copy());
            player.set(slot, ItemStack.EMPTY);
        }
        // transfer_pending reports that the journal accepted the baseline and proposal; otherwise
        // the result is transfer_blocked.
        return TurretInventoryJournal.transfer(p, b, before, player, stock, machine)
                ? "transfer_pending" : "transfer_blocked";
    }

    public static CompoundTag snapshot(ServerPlayer p, ElectricBlockEntity b) {
        return RamRuntime.snapshot(p, b);
    }
    public static void tick(MinecraftServer s) {
        // Prunes only sessions belonging to the given server.
        VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == s && !valid(e.getValue()));
    }
    public static void clear(MinecraftServer s) {
        // LAST is emptied for all servers, not just s.
        VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == s); LAST.clear();
    }
    private RamForms() {
    }
}
