/*
 * Tracks form-based views of a fermentation jar and carries out the item moves those forms ask
 * for. open sends a player either to the vanilla container or, when FunctionMenus.bridged holds,
 * to the installed provider. view snapshots the jar's nine slots, binding and enabled flag into a
 * View keyed by player, with a 600-game-tick lifetime. consume later accepts a callback only if
 * that same View is still current, still valid and unchanged, and not within two server ticks of
 * the player's previous accepted callback. VIEWS and LAST are static server-thread state that stop
 * clears.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.tanning.TanningConfig;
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

public final class FermentForms {
    /**
     * ticket is a fresh random id for each view, expires is a level game-time deadline, and items
     * is an immutable snapshot of the jar's nine slots that consume compares against.
     */
    public record View(UUID ticket, ServerPlayer player, FermentEntity jar, UUID binding, long expires,
            List<ItemStack> items, boolean enabled) {}

    /**
     * Holds at most one view per player UUID, and a new view replaces that player's old one; view
     * caps the map at 128 distinct players.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Server tick of each player's last accepted consume; insertion order lets view evict the
     * oldest entry once 128 players are tracked.
     */
    private static final Map<UUID, Long> LAST = new LinkedHashMap<>();
    /**
     * Stays null until install runs, and open then shows form_unavailable instead of a form.
     */
    private static BiConsumer<ServerPlayer, FermentEntity> provider;

    public static void install(BiConsumer<ServerPlayer, FermentEntity> value) {
        provider = Objects.requireNonNull(value);
    }

    public static void open(ServerPlayer p, FermentEntity jar) {
        if (!jar.stillValid(p)) return;
        if (!FunctionMenus.bridged(p)) {
            p.openMenu(jar);
            return;
        }
        // Closing first puts the player back on inventoryMenu, which both view and valid require.
        p.closeContainer();
        if (provider == null) p.sendOverlayMessage(FermentRuntime.text("form_unavailable"));
        else provider.accept(p, jar);
    }

    public static boolean inUse(FermentEntity jar) {
        // Stale views are purged first so an expired or abandoned form does not keep the jar
        // marked busy; jars are compared by identity.
        VIEWS.values().removeIf(v -> !valid(v));
        return VIEWS.values().stream().anyMatch(v -> v.jar() == jar);
    }

    public static View view(ServerPlayer p, FermentEntity jar) {
        // The maps are plain HashMap and LinkedHashMap shared across calls, so access is limited
        // to the server thread.
        if (!p.level().getServer().isSameThread()) throw new IllegalStateException("Maturation views require server authority");
        // Drops rate-limit records older than 1200 server ticks; at tick 5000 an entry from 3700
        // is removed and one from 3900 is kept.
        LAST.entrySet().removeIf(e -> p.level().getServer().getTickCount() - e.getValue() > 1200);
        if (LAST.size() >= 128 && !LAST.containsKey(p.getUUID()))
            LAST.remove(LAST.keySet().iterator().next());
        // Returns null if the table is full of other players, the jar is out of reach, or another
        // container is open; a player already in the table may replace their own view even at 128.
        if (VIEWS.size() >= 128 && !VIEWS.containsKey(p.getUUID()) || !jar.stillValid(p) || p.containerMenu != p.inventoryMenu) return null;
        ArrayList<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < 9; i++) items.add(jar.getItem(i).copy());
        // expires uses level game time, while consume's rate limit uses the server tick count.
        View v = new View(UUID.randomUUID(), p, jar, jar.binding,
                p.level().getGameTime() + 600L, List.copyOf(items), jar.enabled);
        VIEWS.put(p.getUUID(), v);
        return v;
    }

    public static boolean valid(View v) {
        ServerPlayer p = v.player();
        // The player must be the instance currently registered under its UUID and still connected,
        // the deadline not passed, and the jar still the block entity at its position in a loaded
        // chunk of the same level, with the binding unchanged since the view was made.
        return p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p
                && p.connection != null && p.connection.isAcceptingMessages()
                && p.containerMenu == p.inventoryMenu
                && p.level().getGameTime() <= v.expires()
                && v.jar().getLevel() == p.level()
                && p.level().hasChunkAt(v.jar().getBlockPos())
                && p.level().getBlockEntity(v.jar().getBlockPos()) == v.jar()
                && v.jar().binding.equals(v.binding()) && v.jar().stillValid(p);
    }

    public static void close(View v) {
        // The two-argument remove only deletes the entry if it still maps to this exact view, so
        // closing an old view never discards a newer one.
        VIEWS.remove(v.player().getUUID(), v);
    }

    public static void otherForm(ServerPlayer p) {
        View v = VIEWS.get(p.getUUID());
        // The identity check skips a view held for a different player object with the same UUID.
        if (v != null && v.player() == p) close(v);
    }

    public static boolean current(View v) {
        return VIEWS.get(v.player().getUUID()) == v;
    }

    /**
     * Single use: the view is removed before any other check, so a repeated callback fails current
     * even if the first attempt was rejected. LAST is updated before the slot comparison, so a
     * callback rejected for changed items still counts toward the rate limit.
     */
    public static boolean consume(View v) {
        if (!v.player().level().getServer().isSameThread()) throw new IllegalStateException("Maturation callbacks require server authority");
        if (!current(v)) return false;
        close(v);
        // A differing enabled flag means the jar was toggled after the form was built.
        if (!valid(v) || v.jar().enabled != v.enabled()) return false;
        long now = v.player().level().getServer().getTickCount();
        // With no record the default -10 always passes; a record at tick 500 rejects a call at 501
        // and allows one at 502.
        if (now - LAST.getOrDefault(v.player().getUUID(), -10L) < 2) return false;
        LAST.put(v.player().getUUID(), now);
        for (int i = 0; i < 9; i++)
            if (!ItemStack.matches(v.items().get(i), v.jar().getItem(i))) return false;
        return true;
    }

    private static boolean accessible(ServerPlayer p, int slot) {
        return LivingTools.inventoryAccess(p, slot);
    }

    /**
     * Two passes over from to end: first top up matching stacks where allowed, then fill allowed
     * empty slots. item shrinks in place, slots may be partly filled even when false is returned,
     * and true means everything fit. Putting 10 into a range with 60 of the same item (max 64)
     * adds 4 there, then places 6 in the first empty slot.
     */
    private static boolean put(List<ItemStack> slots, ItemStack item, int from, int end, IntPredicate allowed) {
        for (int i = from; i < end && !item.isEmpty(); i++) {
            if (!allowed.test(i) || !ItemStack.isSameItemSameComponents(slots.get(i), item)) continue;
            ItemStack t = slots.get(i);
            int n = Math.min(item.getCount(), t.getMaxStackSize() - t.getCount());
            t.grow(n);
            item.shrink(n);
        }
        for (int i = from; i < end && !item.isEmpty(); i++) {
            if (!allowed.test(i) || !slots.get(i).isEmpty()) continue;
            int n = Math.min(item.getCount(), item.getMaxStackSize());
            slots.set(i, item.copyWithCount(n));
            item.shrink(n);
        }
        return item.isEmpty();
    }

    /**
     * collect moves output slots 4–8 into accessible player slots 0–35, and partial moves are
     * kept. Otherwise it tops up input slots 0–2 from the player until each recipe input count is
     * met. Work happens on copies and is written back only at the end, so any early false leaves
     * both inventories untouched.
     */
    public static boolean transfer(ServerPlayer p, FermentEntity jar, FermentRecipes.Recipe recipe, boolean collect) {
        if (!p.level().getServer().isSameThread() || !jar.stillValid(p)
                || p.containerMenu != p.inventoryMenu) return false;
        ArrayList<ItemStack> player = new ArrayList<>();
        for (int i = 0; i < 36; i++) player.add(p.getInventory().getItem(i).copy());
        ArrayList<ItemStack> machine = new ArrayList<>();
        for (int i = 0; i < 9; i++) machine.add(jar.getItem(i).copy());
        boolean changed = false;
        if (collect) {
            for (int i = 4; i < 9; i++) {
                if (machine.get(i).isEmpty()) continue;
                ItemStack remaining = machine.get(i).copy();
                int before = remaining.getCount();
                // Whatever does not fit stays in remaining and is written back to the output slot.
                put(player, remaining, 0, 36, slot -> accessible(p, slot));
                if (before != remaining.getCount()) {
                    machine.set(i, remaining);
                    changed = true;
                }
            }
        } else {
            // The recipe must be one this jar type offers, compared by record equality.
            if (recipe == null || !FermentRecipes.all(jar).contains(recipe)) return false;
            for (FermentRecipes.Input required : recipe.inputs()) {
                int existing = 0;
                // Only component-free stacks count; if beetroot needs 4 and the input slots hold
                // 1, left is 3 and is taken from the player.
                for (int i = 0; i < 3; i++)
                    if (machine.get(i).is(required.item()) && machine.get(i).getComponentsPatch().isEmpty())
                        existing += machine.get(i).getCount();
                int left = Math.max(0, required.count() - existing);
                for (int i = 0; i < 36 && left > 0; i++) {
                    ItemStack stack = player.get(i);
                    if (!accessible(p, i) || !stack.is(required.item()) || !stack.getComponentsPatch().isEmpty()) continue;
                    int n = Math.min(left, stack.getCount());
                    ItemStack actual = stack.copyWithCount(n);
                    // If the input slots cannot hold the moved items, the whole transfer aborts
                    // with nothing committed.
                    if (!put(machine, actual, 0, 3, slot -> true)) return false;
                    stack.shrink(n);
                    left -= n;
                    changed = true;
                }
                // The player lacks enough of this input, so nothing is written.
                if (left > 0) return false;
            }
        }
        // No write-back or update packet is sent when nothing moved.
        if (!changed) return false;
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, player.get(i));
        for (int i = 0; i < 9; i++) jar.setItem(i, machine.get(i));
        p.getInventory().setChanged();
        jar.setChanged();
        p.inventoryMenu.broadcastChanges();
        return true;
    }

    public static void stop(MinecraftServer s) {
        // Only views whose player is on this server are removed; LAST is cleared entirely,
        // followed by the per-server config caches.
        VIEWS.values().removeIf(v -> v.player().level().getServer() == s);
        LAST.clear();
        FermentConfig.clear(s);
        TanningConfig.clear(s);
    }

    private FermentForms() { }
}
