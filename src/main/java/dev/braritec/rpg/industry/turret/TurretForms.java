/*
 * Keeps at most one live form view per player and moves items between a player's 36 main slots and
 * a turret's nine stock slots. Each view is a snapshot of the turret's stock, revision and enabled
 * flag. open either falls back to the block's own menu or hands off to the installed provider. A
 * later callback must pass consume, which retires the view and accepts it only if the block is
 * unchanged and the player's last accepted callback was at least two ticks earlier. Transfers are
 * computed on copied lists, handed to TurretInventoryJournal as before/after pairs, and return a
 * status key.
 */
package dev.braritec.rpg.industry.turret;

import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Tracks one current form view per player and rate-limits form callbacks. */
public final class TurretForms {
    /**
     * Snapshot taken by view: expires is a game time 600 ticks after creation, and items, revision
     * and enabled are the node values that consume later compares against.
     */
    public record View(UUID ticket, ServerPlayer player, ElectricBlockEntity block, UUID binding,
                       long expires, List<ItemStack> items, long revision, boolean enabled) {}
    /**
     * Maps a player UUID to that player's only current view; view caps it at 128 players.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Maps a player UUID to the server tick of the last accepted consume; LinkedHashMap insertion
     * order makes the first key the earliest inserted.
     */
    private static final Map<UUID, Long> LAST = new LinkedHashMap<>();
    private static BiConsumer<ServerPlayer, ElectricBlockEntity> provider;
    public static void install(BiConsumer<ServerPlayer, ElectricBlockEntity> value) { provider = Objects.requireNonNull(value); }
    public static void open(ServerPlayer p, ElectricBlockEntity be) {
        // Players who fail the view check get nothing, not even the fallback menu.
        if (!TurretControls.view(p, be)) return;
        if (!FunctionMenus.bridged(p)) { p.openMenu(be); return; }
        // Any open container is closed first because view refuses to create a view while
        // containerMenu differs from inventoryMenu.
        p.closeContainer();
        if (provider == null) p.sendOverlayMessage(TurretRuntime.text("form_unavailable"));
        else provider.accept(p, be);
    }
    public static View view(ServerPlayer p, ElectricBlockEntity be) {
        if (!p.level().getServer().isSameThread()) throw new IllegalStateException("Runic forms require server authority");
        // Returns null when access is denied, when a container is open, or when 128 other players
        // already hold views; a player already in the map can always replace their own entry.
        if (!TurretControls.view(p, be) || p.containerMenu != p.inventoryMenu || (VIEWS.size() >= 128 && !VIEWS.containsKey(p.getUUID()))) return null;
        var n = be.node();
        var v = new View(UUID.randomUUID(), p, be, be.electricId(), p.level().getGameTime() + 600, n.snapshot(), n.number("turret_revision"), n.number("disabled") == 0);
        VIEWS.put(p.getUUID(), v);
        return v;
    }
    /**
     * Compares by identity, so a newer view for the same player makes older ones stale even if
     * their contents are equal.
     */
    public static boolean current(View v) { return VIEWS.get(v.player().getUUID()) == v; }
    public static boolean inUse(ElectricBlockEntity block) {
        // Purges every invalid view before answering, so a stale view never keeps the block marked
        // busy.
        VIEWS.values().removeIf(v -> !valid(v));
        return VIEWS.values().stream().anyMatch(v -> v.block() == block);
    }
    /**
     * The two-argument remove leaves a newer view for the same player untouched.
     */
    public static void close(View v) { VIEWS.remove(v.player().getUUID(), v); }
    /**
     * A view dies when it expires, the block changes level or is rebound to another electric id,
     * the player opens a container, or view permission is lost.
     */
    public static boolean valid(View v) {
        var p = v.player();
        return p.level().getGameTime() <= v.expires() && v.block().getLevel() == p.level() && v.block().electricId().equals(v.binding())
                && p.containerMenu == p.inventoryMenu && TurretControls.view(p, v.block());
    }
    public static boolean consume(View v) {
        if (!v.player().level().getServer().isSameThread()) throw new IllegalStateException("Runic callbacks require server authority");
        // The view is removed before validation, so each view is consumed at most once, even when
        // it then fails.
        if (!current(v)) return false;
        close(v);
        if (!valid(v)) return false;
        var n = v.block().node();
        // Any change to the revision, the enabled state or any of the nine stock slots since the
        // snapshot rejects the callback.
        if (n.number("turret_revision") != v.revision() || ((n.number("disabled") == 0) != v.enabled())) return false;
        for (int i = 0; i < 9; i++) if (!ItemStack.matches(v.items().get(i), n.items.get(i))) return false;
        long now = v.player().level().getServer().getTickCount();
        LAST.entrySet().removeIf(e -> now - e.getValue() > 1200);
        // The default of -10 lets a first callback pass; with the last accepted callback at tick
        // 100, one at tick 101 gives 1 < 2 and is rejected, while one at tick 102 passes.
        if (now - LAST.getOrDefault(v.player().getUUID(), -10L) < 2) return false;
        // At 128 tracked players, a new player evicts the earliest-inserted key.
        if (LAST.size() >= 128 && !LAST.containsKey(v.player().getUUID())) LAST.remove(LAST.keySet().iterator().next());
        LAST.put(v.player().getUUID(), now); return true;
    }
    /**
     * Merges it into the slots in [from, to) that pass allowed, first topping up matching stacks
     * and then filling empty ones; it mutates both it and slots and returns true only if
     * everything was placed. For example, 40 arrows with one slot holding 60 of a maximum 64: 4
     * merge, and 36 go to the first allowed empty slot.
     */
    private static boolean put(List<ItemStack> slots, ItemStack it, int from, int to, IntPredicate allowed) {
        for (int i = from; i < to && !it.isEmpty(); i++) if (allowed.test(i) && ItemStack.isSameItemSameComponents(slots.get(i), it)) {
            var s = slots.get(i); int n = Math.min(it.getCount(), Math.max(0, s.getMaxStackSize() - s.getCount()));
            s.grow(n); it.shrink(n);
        }
        for (int i = from; i < to && !it.isEmpty(); i++) if (allowed.test(i) && slots.get(i).isEmpty()) {
            int n = Math.min(it.getCount(), it.getMaxStackSize()); slots.set(i, it.copyWithCount(n)); it.shrink(n);
        }
        return it.isEmpty();
    }
    /**
     * Moves one slot's whole stack, or a single item when one is set, from stock (index 0 to 8) or
     * the player (0 to 35), and only proposes the result to the journal.
     */
    public static String transferSlot(ServerPlayer p, ElectricBlockEntity be, int index, boolean withdraw, boolean one) {
        if (!p.level().getServer().isSameThread() || !TurretControls.access(p, be)) return "checkpoint";
        if (!p.containerMenu.getCarried().isEmpty() || !p.inventoryMenu.getCarried().isEmpty()) return "empty_cursor";
        if (index < 0 || index >= (withdraw ? 9 : 36) || !withdraw && !LivingTools.inventoryAccess(p, index)) return "changed";
        // before stays untouched for the journal, while player and machine are the working copies
        // edited below.
        var before = new ArrayList<ItemStack>(); for (int i = 0; i < 36; i++) before.add(p.getInventory().getItem(i).copy());
        var player = new ArrayList<ItemStack>(); for (var it : before) player.add(it.copy());
        var stock = be.node().snapshot(); var machine = new ArrayList<ItemStack>(); for (var it : stock) machine.add(it.copy());
        // source is an element of a working list, so shrinking it later edits that copy in place.
        var source = withdraw ? machine.get(index) : player.get(index);
        if (source.isEmpty()) return "unchanged";
        ItemStack moving = source.copyWithCount(one ? 1 : source.getCount()); int amount = moving.getCount();
        if (withdraw) put(player, moving, 0, 36, value -> LivingTools.inventoryAccess(p, value));
        else if (TurretRune.of(source) != null) {
            if (!machine.get(0).isEmpty()) return "rune_occupied";
            machine.set(0, moving.copyWithCount(1)); moving.shrink(1);
        } else if (TurretAmmunition.accepts(source)) put(machine, moving, 1, 9, value -> true);
        else return "compatible_only";
        // Partial moves count: moved is only what put actually placed.
        int moved = amount - moving.getCount(); if (moved == 0) return "output_space";
        source.shrink(moved);
        return TurretInventoryJournal.transfer(p, be, before, player, stock, machine) ? "transfer_pending" : "transfer_blocked";
    }
    public static boolean transfer(ServerPlayer p, ElectricBlockEntity be, boolean withdraw) { return transferResult(p, be, withdraw).equals("transfer_pending"); }
    /**
     * Bulk form of transferSlot: withdraw empties each stock slot into accessible player slots as
     * far as they fit, and deposit places at most one rune into an empty slot 0 and merges
     * ammunition into slots 1 to 8.
     */
    public static String transferResult(ServerPlayer p, ElectricBlockEntity be, boolean withdraw) {
        if (!p.level().getServer().isSameThread() || !TurretControls.access(p, be) || p.containerMenu != p.inventoryMenu) return "checkpoint";
        if (!p.inventoryMenu.getCarried().isEmpty()) return "empty_cursor";
        var before = new ArrayList<ItemStack>(); for (int i = 0; i < 36; i++) before.add(p.getInventory().getItem(i).copy());
        var player = new ArrayList<ItemStack>(); for (var it : before) player.add(it.copy());
        var nativeBefore = be.node().snapshot();
        var machine = new ArrayList<ItemStack>(); for (var it : nativeBefore) machine.add(it.copy());
        boolean changed = false;
        if (withdraw) {
            for (int i = 0; i < 9; i++) {
                var left = machine.get(i).copy(); int n = left.getCount();
                put(player, left, 0, 36, value -> LivingTools.inventoryAccess(p, value));
                if (left.getCount() != n) { machine.set(i, left); changed = true; }
            }
        } else for (int i = 0; i < 36; i++) if (LivingTools.inventoryAccess(p, i)) {
            var actual = player.get(i); if (actual.isEmpty()) continue;
            if (TurretRune.of(actual) != null && machine.get(0).isEmpty()) {
                machine.set(0, actual.copyWithCount(1)); actual.shrink(1); changed = true;
            } else if (TurretAmmunition.accepts(actual)) {
                var left = actual.copy(); int n = left.getCount();
                put(machine, left, 1, 9, value -> true);
                if (left.getCount() != n) { player.set(i, left); changed = true; }
            }
        }
        if (!changed) {
            // When nothing moved, output_space means something eligible existed but found no room;
            // otherwise withdraw had empty stock, or deposit found no rune or ammunition.
            boolean eligible = withdraw ? nativeBefore.stream().anyMatch(it -> !it.isEmpty())
                    : before.stream().anyMatch(it -> TurretRune.of(it) != null || TurretAmmunition.accepts(it));
            return eligible ? "output_space" : withdraw ? "unchanged" : "compatible_only";
        }
        return TurretInventoryJournal.transfer(p, be, before, player, nativeBefore, machine) ? "transfer_pending" : "transfer_blocked";
    }
    /**
     * Drops only this server's invalid views.
     */
    public static void tick(MinecraftServer s) { VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == s && !valid(e.getValue())); }
    /**
     * Unlike VIEWS, LAST is cleared entirely, whatever the server.
     */
    public static void clear(MinecraftServer s) { VIEWS.entrySet().removeIf(e -> e.getValue().player().level().getServer() == s); LAST.clear(); }
    private TurretForms() {}
}
