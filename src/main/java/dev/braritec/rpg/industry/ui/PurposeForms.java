/*
 * Turns chest menus that FunctionMenus recognises into button forms for players it reports as
 * bridged. project filters outgoing packets. It withholds the open-screen packet for a recognised
 * menu and records it as a Window per player UUID. It then drops that container's content, slot,
 * data, close and cursor packets, and keeps closed ids in RETIRED for ten seconds so late packets
 * are dropped too. opened binds player, menu and window into a Frame, and the page builders render
 * Views through send, which hands them to the installed provider. Button callbacks run later on
 * the server thread, recheck the frame, apply real menu clicks and redraw; close and tick end
 * frames.
 */
package dev.braritec.rpg.industry.ui;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.permissions.BasePanelMenu;
import dev.braritec.rpg.settlement.exchange.ExchangeMenu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundContainerClosePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/** Shows purpose-specific container menus to bridged players as button forms. */
public final class PurposeForms {
    /**
     * Shows a View to the player and returns whether it was shown. It is set through install, and
     * while it is null opened refuses to start any form.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    /**
     * One form page: a title, a body, button labels, a callback taking the chosen button index,
     * and a cancel callback. The compact constructor copies the buttons, so later edits to the
     * caller's list cannot change a page already built.
     */
    public record View(Component title, Component content, List<Component> buttons, IntConsumer select, Runnable close) {
        public View { buttons = List.copyOf(buttons); }
    }

    /**
     * A withheld screen: its container id, the matched definition, a copy of its title, and the
     * connection it was opened on. The connection is compared by identity, so a reconnect makes
     * the window stale. created is the System.nanoTime when it was recorded, and tick uses it for
     * expiry.
     */
    private record Window(int id, FunctionMenus.Definition definition, Component title, Object connection, long created) {}

    /**
     * A live form session. revision counts the pages sent, so only callbacks from the latest page
     * act. until is the game tick after which callbacks are ignored and tick closes the frame.
     */
    private static final class Frame {
        final ServerPlayer player;
        final ChestMenu menu;
        final Window window;
        long revision;
        long until;

        Frame(ServerPlayer player, ChestMenu menu, Window window) {
            this.player = player;
            this.menu = menu;
            this.window = window;
        }
    }

    /**
     * Holds at most one pending window per player UUID, replaced whenever a new screen opens.
     */
    private static final Map<UUID, Window> WINDOWS = new ConcurrentHashMap<>();
    /**
     * An IdentityHashMap, so lookups compare player objects by reference, and a new ServerPlayer
     * for the same account never matches an old frame.
     */
    private static final Map<ServerPlayer, Frame> FRAMES = new IdentityHashMap<>();
    /**
     * Per player, maps a container id to the System.nanoTime at which the id stops being
     * suppressed.
     */
    private static final Map<UUID, Map<Integer, Long>> RETIRED = new ConcurrentHashMap<>();

    public static void install(BiPredicate<ServerPlayer, View> value) { provider = Objects.requireNonNull(value); }

    /**
     * Prefixes every key, so text("more") resolves "purpose.braritec_rpg.more".
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("purpose.braritec_rpg." + key, args);
    }
    /**
     * True only while a window is pending and was recorded on the player's current connection
     * object.
     */
    public static boolean guarded(ServerPlayer p) { var w = WINDOWS.get(p.getUUID()); return w != null && w.connection() == p.connection; }
    /**
     * Marks an id as closed for ten seconds. Expired entries are dropped first; the check is
     * written as subtraction (now - expiry >= 0), which stays correct across nanoTime wraparound.
     * If eight ids remain, the one expiring soonest is evicted, so at most eight are kept per
     * player. Example: at now = 5e9 the new expiry is 15e9.
     */
    private static void retired(ServerPlayer p, int id) {
        var ids = RETIRED.computeIfAbsent(p.getUUID(), ignored -> new ConcurrentHashMap<>());
        long now = System.nanoTime();
        ids.entrySet().removeIf(entry -> now - entry.getValue() >= 0);
        if (ids.size() >= 8) {
            ids.entrySet().stream().min(Map.Entry.comparingByValue())
                    .ifPresent(entry -> ids.remove(entry.getKey(), entry.getValue()));
        }
        ids.put(id, now + 10_000_000_000L);
    }

    /**
     * Returns the packet unchanged, a rebuilt bundle, or null to withhold it. Players who are not
     * bridged always get the original packet.
     */
    public static Packet<?> project(ServerPlayer p, Packet<?> packet) {
        if (!FunctionMenus.bridged(p)) return packet;
        // Each child of a bundle is run through this method, and children mapped to null are left
        // out. A new bundle is built only when some child differed; otherwise the original
        // instance is returned.
        if (packet instanceof ClientboundBundlePacket bundle) {
            var result = new ArrayList<Packet<? super ClientGamePacketListener>>();
            boolean changed = false;
            for (var child : bundle.subPackets()) {
                var mapped = project(p, child); changed |= mapped != child;
                if (mapped != null) result.add(child);
            }
            return changed ? new ClientboundBundlePacket(result) : packet;
        }
        // Any new screen retires the previous window's id. It also clears the new id from RETIRED,
        // so reused container ids are not suppressed. Unrecognised screen types pass through.
        // Recognised ones are recorded and withheld, so the client never sees the chest.
        if (packet instanceof ClientboundOpenScreenPacket open) {
            var definition = FunctionMenus.definitionType(open.getType());
            var old = WINDOWS.remove(p.getUUID()); if (old != null) retired(p, old.id());
            var ids = RETIRED.get(p.getUUID()); if (ids != null) ids.remove(open.getContainerId());
            if (definition == null) return packet;
            WINDOWS.put(p.getUUID(), new Window(open.getContainerId(), definition, open.getTitle().copy(),
                    p.connection, System.nanoTime()));
            return null;
        }
        // The form has no cursor, so cursor updates are withheld while a window is guarded.
        if (packet instanceof ClientboundSetCursorItemPacket && guarded(p)) return null;
        // Takes the container id from the four container packet types; any other packet yields -1.
        int id = packet instanceof ClientboundContainerSetContentPacket c ? c.containerId()
                : packet instanceof ClientboundContainerSetSlotPacket s ? s.getContainerId()
                : packet instanceof ClientboundContainerSetDataPacket d ? d.getContainerId()
                : packet instanceof ClientboundContainerClosePacket c ? c.getContainerId() : -1;
        // Id 0 is the player's own inventory menu, so its packets and all unrelated packets pass
        // through.
        if (id <= 0) return packet;
        var w = WINDOWS.get(p.getUUID());
        // Packets for the current window are always withheld. Its close packet also ends the
        // window and retires the id. The two-argument remove leaves a newer window in place.
        if (w != null && w.connection() == p.connection && w.id() == id) {
            if (packet instanceof ClientboundContainerClosePacket) { WINDOWS.remove(p.getUUID(), w); retired(p, id); }
            return null;
        }
        // Packets for a retired id are withheld until its expiry; after that they pass through
        // again.
        var ids = RETIRED.get(p.getUUID()); var until = ids == null ? null : ids.get(id);
        return until != null && System.nanoTime() - until < 0 ? null : packet;
    }

    /**
     * Starts a form when the player's open menu has a definition. It closes the container and
     * shows "unavailable" if the menu is not a ChestMenu, or does not match the pending window's
     * id and connection. It does the same if no provider is installed, the menu is no longer
     * valid, or either cursor holds an item. A new player is also refused when 128 frames already
     * exist. Reopening replaces the player's frame and shows page 0.
     */
    public static void opened(ServerPlayer p) {
        if (!FunctionMenus.bridged(p) || FunctionMenus.definition(p.containerMenu) == null) return;
        var window = WINDOWS.get(p.getUUID());
        if (!(p.containerMenu instanceof ChestMenu menu) || window == null || window.id() != menu.containerId
                || window.connection() != p.connection || provider == null || !menu.stillValid(p)
                || !menu.getCarried().isEmpty() || !p.inventoryMenu.getCarried().isEmpty()
                || !FRAMES.containsKey(p) && FRAMES.size() >= 128) {
            p.closeContainer(); p.sendOverlayMessage(text("unavailable")); return;
        }
        var frame = new Frame(p, menu, window); FRAMES.put(p, frame); main(frame, 0);
    }

    /**
     * The conditions every page and action require: the player is connected and alive and on the
     * same connection; this frame and its window are still the current ones; the player still has
     * this menu open; and nothing is carried.
     */
    private static boolean valid(Frame f) {
        var p = f.player;
        return !p.hasDisconnected() && p.isAlive() && p.connection == f.window.connection()
                && FRAMES.get(p) == f && WINDOWS.get(p.getUUID()) == f.window && p.containerMenu == f.menu
                && f.menu.stillValid(p) && f.menu.getCarried().isEmpty() && p.inventoryMenu.getCarried().isEmpty();
    }

    /**
     * Builds the hover name followed by each lore line on its own line. For BasePanelMenu slots 1
     * to 6 only the fourth lore line (index 3) is added, and only if it exists.
     */
    private static Component description(Frame f, int slot) {
        var item = f.menu.getContainer().getItem(slot);
        var result = Component.empty().append(item.getHoverName());
        var lore = item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
        if (f.menu instanceof BasePanelMenu && slot >= 1 && slot <= 6) {
            if (lore.size() > 3) result.append("\n").append(lore.get(3));
            return result;
        }
        for (var line : lore) result.append("\n").append(line);
        return result;
    }

    /**
     * Returns the container slots that accept supplied items. A MACHINE with a comparator in slot
     * 20 has none. A REDSTONE menu offers slot 0 only when slot 9's custom data kind is
     * "thermal_generator". Every other menu uses the definition's list.
     */
    private static List<Integer> inputs(Frame f) {
        var definition = f.window.definition();
        if (definition.family() == FunctionMenus.Family.MACHINE
                && f.menu.getContainer().getItem(20).is(Items.COMPARATOR)) return List.of();
        if (definition.family() == FunctionMenus.Family.REDSTONE) {
            var data = f.menu.getContainer().getItem(9).getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            return data.getStringOr("kind", "").equals("thermal_generator") ? List.of(0) : List.of();
        }
        return definition.inputs();
    }

    /**
     * Lists non-empty container slots below the definition's size, eight per page. BasePanelMenu
     * keeps only slots 0 to 6 and 8.
     */
    private static void main(Frame f, int page) {
        if (!valid(f)) { close(f); return; }
        // valid is checked again here because broadcastChanges runs between the two checks.
        f.menu.broadcastChanges(); if (!valid(f)) { close(f); return; }
        var actions = new ArrayList<Integer>(); var definition = f.window.definition();
        for (int i = 0; i < definition.size(); i++) {
            if (f.menu.getContainer().getItem(i).isEmpty()) continue;
            if (f.menu instanceof BasePanelMenu && i > 6 && i != 8) continue;
            actions.add(i);
        }
        // For example, 17 actions give (17 + 7) / 8 = 3 pages. Clamping means a stale page number,
        // left over after items vanish, shows the last page instead.
        int pages = Math.max(1, (actions.size() + 7) / 8); int current = Math.clamp(page, 0, pages - 1);
        var buttons = new ArrayList<Component>(); var selected = new ArrayList<Runnable>();
        // Buttons and selected are filled in the same order, so the chosen index runs
        // selected.get(index).
        for (int i = current * 8; i < Math.min(actions.size(), current * 8 + 8); i++) {
            int slot = actions.get(i); buttons.add(f.menu.getContainer().getItem(slot).getHoverName());
            selected.add(() -> detail(f, slot, current));
        }
        // Panel buttons with id 33 or above act on the whole panel and appear here. Ids 9 to 32
        // belong to the per-slot detail pages.
        if (f.menu instanceof BasePanelMenu base) for (var button : base.formButtons()) if (button.id() >= 33) {
            buttons.add(button.label()); selected.add(() -> baseButton(f, button, current));
        }
        // Offered when the definition uses the player inventory, except while an ExchangeMenu is
        // inspecting. The label depends on whether this menu has input slots.
        if (definition.playerInventory() && (!(f.menu instanceof ExchangeMenu exchange) || !exchange.formInspecting())) {
            buttons.add(text(inputs(f).isEmpty() ? "select_inventory" : "supply_inventory"));
            selected.add(() -> inventory(f, 0, current));
        }
        // Navigation follows the item buttons: back, more, refresh and done.
        if (current > 0) { buttons.add(Component.translatable("gui.back")); selected.add(() -> main(f, current - 1)); }
        if (current + 1 < pages) { buttons.add(text("more")); selected.add(() -> main(f, current + 1)); }
        buttons.add(text("refresh")); selected.add(() -> main(f, current));
        buttons.add(Component.translatable("gui.done")); selected.add(() -> close(f));
        var title = f.window.title(); var content = text("hint");
        int header = definition.header();
        if (header >= 0 && header < definition.size() && !f.menu.getContainer().getItem(header).isEmpty()) {
            content = description(f, header);
        }
        if (f.menu instanceof BasePanelMenu) {
            var lore = f.menu.getContainer().getItem(0).getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
            var summary = Component.empty();
            for (int i : new int[]{0, 2, 6}) if (i < lore.size()) summary.append(lore.get(i)).append("\n");
            content = summary;
        }
        if (f.menu instanceof ExchangeMenu exchange && exchange.formInspecting()) content = text("inspect_hint");
        send(f, new View(title, content, buttons, index -> selected.get(index).run(), () -> close(f)));
    }

    /**
     * Shows one slot's actions. The item is copied as a snapshot, so a later click can be refused
     * if the slot has changed meanwhile.
     */
    private static void detail(Frame f, int slot, int page) {
        if (!valid(f)) { close(f); return; }
        f.menu.broadcastChanges(); var item = f.menu.getContainer().getItem(slot).copy();
        if (item.isEmpty()) { main(f, page); return; }
        var definition = f.window.definition();
        boolean selection = definition.selectsEntry(slot);
        // Context entries whose custom data sets forest_context_read_only get no execute button.
        boolean readonly = definition.family() == FunctionMenus.Family.CONTEXT
                && item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .getBooleanOr("forest_context_read_only", false);
        boolean input = inputs(f).contains(slot);
        // Input slots never get execute. An ExchangeMenu decides per slot; other menus allow
        // selectable entries and listed action slots.
        boolean action = !input && !readonly && (f.menu instanceof ExchangeMenu exchange
                ? exchange.formActionable(slot) : selection || definition.actions().contains(slot));
        boolean inspect = f.menu instanceof ExchangeMenu exchange && exchange.formInspectable(slot);
        // Per-slot panel buttons use ids 9 to 32 in groups of four for slots 1 to 6. For example,
        // slot 3 gets ids 17 to 20, since (id - 9) / 4 == 2.
        var baseButtons = f.menu instanceof BasePanelMenu base && slot >= 1 && slot <= 6
                ? base.formButtons().stream().filter(button -> button.id() >= 9 && button.id() < 33
                && (button.id() - 9) / 4 == slot - 1).toList() : List.<BasePanelMenu.FormButton>of();
        // Buttons go in the order execute, take, inspect, panel buttons, back, and the callback
        // peels the same offsets off the index. Example: with execute and inspect but no take,
        // index 2 gives 2 - 1 - 0 - 1 = 0, the first panel button.
        var buttons = new ArrayList<Component>();
        if (action) buttons.add(text(selection ? "select_entry" : "execute"));
        if (input) buttons.add(text("take")); if (inspect) buttons.add(text("inspect"));
        for (var button : baseButtons) buttons.add(button.label());
        buttons.add(Component.translatable("gui.back"));
        send(f, new View(item.getHoverName(), description(f, slot).copy().append("\n\n").append(text("cancel_free")),
                buttons, index -> {
                    // If the slot no longer matches the snapshot, the player is told and the page
                    // redraws instead of acting.
                    f.menu.broadcastChanges(); if (!ItemStack.matches(item, f.menu.getContainer().getItem(slot))) { changed(f, page); return; }
                    // Execute is a left-click pickup on the slot. Inspect is a right click (button
                    // 1), after which the form returns to main page 0.
                    if (action && index == 0) { f.menu.clicked(slot, 0, ContainerInput.PICKUP, f.player); complete(f, page); }
                    else if (input && index == (action ? 1 : 0)) take(f, slot, page);
                    else if (inspect && index == (action ? 1 : 0) + (input ? 1 : 0)) { f.menu.clicked(slot, 1, ContainerInput.PICKUP, f.player); complete(f, 0); }
                    else if (index - (action ? 1 : 0) - (input ? 1 : 0) - (inspect ? 1 : 0) >= 0
                            && index - (action ? 1 : 0) - (input ? 1 : 0) - (inspect ? 1 : 0) < baseButtons.size()) baseButton(f, baseButtons.get(index - (action ? 1 : 0) - (input ? 1 : 0) - (inspect ? 1 : 0)), page);
                    else main(f, page);
                }, () -> close(f)));
    }

    /**
     * A confirmation page for one panel button: execute or back.
     */
    private static void baseButton(Frame f, BasePanelMenu.FormButton button, int page) {
        if (!valid(f) || !(f.menu instanceof BasePanelMenu base)) { close(f); return; }
        send(f, new View(button.label(), button.description().copy().append("\n\n").append(text("cancel_free")),
                List.of(text("execute"), Component.translatable("gui.back")), index -> {
                    if (index != 0) { main(f, page); return; }
                    // The button runs only if the panel still offers an equal button, so a stale
                    // page cannot trigger a removed action.
                    if (base.formButtons().stream().noneMatch(current -> current.equals(button))) { changed(f, page); return; }
                    base.clickMenuButton(f.player, button.id()); complete(f, page);
                }, () -> close(f)));
    }

    /**
     * Lists the menu's slots past the definition's size that map to the player's container slots 0
     * to 35 and hold items. Pages work like main, with previous in place of back.
     */
    private static void inventory(Frame f, int page, int returnPage) {
        if (!valid(f)) { close(f); return; }
        var sources = new ArrayList<Integer>();
        for (int i = f.window.definition().size(); i < f.menu.slots.size(); i++) {
            var source = f.menu.getSlot(i);
            if (source.container == f.player.getInventory() && source.getContainerSlot() < 36 && source.hasItem()) sources.add(i);
        }
        int pages = Math.max(1, (sources.size() + 7) / 8); int current = Math.clamp(page, 0, pages - 1);
        var buttons = new ArrayList<Component>(); var selected = new ArrayList<Runnable>();
        for (int i = current * 8; i < Math.min(sources.size(), current * 8 + 8); i++) {
            int slot = sources.get(i); var item = f.menu.getSlot(slot).getItem();
            buttons.add(text("stack", item.getHoverName(), item.getCount())); selected.add(() -> inventoryItem(f, slot, returnPage));
        }
        if (current > 0) { buttons.add(text("previous")); selected.add(() -> inventory(f, current - 1, returnPage)); }
        if (current + 1 < pages) { buttons.add(text("more")); selected.add(() -> inventory(f, current + 1, returnPage)); }
        buttons.add(Component.translatable("gui.back")); selected.add(() -> main(f, returnPage));
        send(f, new View(f.window.title(), text(inputs(f).isEmpty() ? "select_hint" : "supply_hint"), buttons,
                index -> selected.get(index).run(), () -> close(f)));
    }

    /**
     * Picks where an inventory stack goes. With no input slots there is one target, -1, which
     * means a plain click on the source slot.
     */
    private static void inventoryItem(Frame f, int source, int page) {
        if (!valid(f)) { close(f); return; }
        var slot = f.menu.getSlot(source); var item = slot.getItem().copy();
        if (item.isEmpty()) { main(f, page); return; }
        var targets = new ArrayList<Integer>(); var labels = new ArrayList<Component>();
        var expected = new ArrayList<ItemStack>(); var definition = f.window.definition();
        var authorizedInputs = inputs(f);
        if (authorizedInputs.isEmpty()) {
            targets.add(-1); labels.add(text("select")); expected.add(ItemStack.EMPTY);
        } else for (int index : authorizedInputs) {
            var target = f.menu.getSlot(index); var current = target.getItem();
            // An input slot is listed only if it is active, accepts the item, and is empty or
            // holds the same item below its stack limit.
            if (!target.isActive() || !target.mayPlace(item) || !current.isEmpty()
                    && !ItemStack.isSameItemSameComponents(current, item)
                    || current.getCount() >= Math.min(target.getMaxStackSize(item), item.getMaxStackSize())) continue;
            // The number is the slot's position in the input list, plus one. The target's stack is
            // copied so a later change can be detected.
            targets.add(index); labels.add(text("input", authorizedInputs.indexOf(index) + 1)); expected.add(current.copy());
        }
        labels.add(Component.translatable("gui.back"));
        send(f, new View(text("stack", item.getHoverName(), item.getCount()),
                text(authorizedInputs.isEmpty() ? "select_hint" : "supply_hint"), labels, choice -> {
                    if (choice >= targets.size()) { main(f, page); return; }
                    // Checks again that the source is unchanged, can be picked up, and is allowed
                    // by LivingTools.inventoryAccess.
                    if (!ItemStack.matches(item, slot.getItem()) || !slot.mayPickup(f.player)
                            || !LivingTools.inventoryAccess(f.player, slot.getContainerSlot())) {
                        changed(f, page); return;
                    }
                    int destination = targets.get(choice);
                    if (destination < 0) f.menu.clicked(source, 0, ContainerInput.PICKUP, f.player);
                    else {
                        // The destination must still accept the item and still hold the snapshot
                        // it had when the page was drawn.
                        if (!f.menu.getSlot(destination).mayPlace(item) || !ItemStack.matches(expected.get(choice),
                                f.menu.getSlot(destination).getItem())) { changed(f, page); return; }
                        // The move is three pickups: lift the source, drop onto the destination,
                        // and put any remainder back in the source. Each later step runs only
                        // while this menu is still open and the cursor is not empty.
                        f.menu.clicked(source, 0, ContainerInput.PICKUP, f.player);
                        if (f.player.containerMenu == f.menu && !f.menu.getCarried().isEmpty())
                            f.menu.clicked(destination, 0, ContainerInput.PICKUP, f.player);
                        if (f.player.containerMenu == f.menu && !f.menu.getCarried().isEmpty())
                            f.menu.clicked(source, 0, ContainerInput.PICKUP, f.player);
                    }
                    // The form cannot show a cursor, so settleCursor ends the form if anything is
                    // still carried.
                    settleCursor(f); complete(f, page);
                }, () -> close(f)));
    }

    /**
     * Opens the destination list at its first page and returns to the given main page afterwards.
     */
    private static void take(Frame f, int slot, int page) { takeTargets(f, slot, 0, page); }
    /**
     * Lists main-inventory slots that can take the whole stack. Example: 20 items with a max of
     * 64; a slot holding 50 of the same item fails, since 20 <= 14 is false, while one holding 40
     * passes, since 20 <= 24.
     */
    private static void takeTargets(Frame f, int source, int page, int returnPage) {
        if (!valid(f)) { close(f); return; }
        var origin = f.menu.getSlot(source); var item = origin.getItem().copy();
        if (item.isEmpty() || !origin.mayPickup(f.player)) { changed(f, returnPage); return; }
        var targets = new ArrayList<Integer>();
        for (int i = f.window.definition().size(); i < f.menu.slots.size(); i++) {
            var target = f.menu.getSlot(i); var expected = target.getItem();
            if (target.container == f.player.getInventory() && target.getContainerSlot() < 36
                    && target.isActive() && target.mayPlace(item)
                    && LivingTools.inventoryAccess(f.player, target.getContainerSlot())
                    && (expected.isEmpty() || ItemStack.isSameItemSameComponents(expected, item))
                    && item.getCount() <= Math.min(target.getMaxStackSize(item), item.getMaxStackSize()) - expected.getCount()) targets.add(i);
        }
        int pages = Math.max(1, (targets.size() + 7) / 8); int current = Math.clamp(page, 0, pages - 1);
        var buttons = new ArrayList<Component>(); var selected = new ArrayList<Runnable>();
        for (int i = current * 8; i < Math.min(targets.size(), current * 8 + 8); i++) {
            int destination = targets.get(i); var target = f.menu.getSlot(destination);
            int exposed = target.getContainerSlot(); var expected = target.getItem().copy();
            // Container slots 0 to 8 are labelled hotbar 1 to 9, and slots 9 to 35 are labelled
            // inventory 1 to 27.
            buttons.add(text(exposed < 9 ? "hotbar_slot" : "inventory_slot", exposed < 9 ? exposed + 1 : exposed - 8));
            selected.add(() -> {
                // Both the source and the target must still match their snapshots, and the source
                // must still be pickable and the target still accept the item.
                if (!ItemStack.matches(item, origin.getItem()) || !ItemStack.matches(expected, target.getItem()) || !origin.mayPickup(f.player)
                        || !target.mayPlace(item) || !LivingTools.inventoryAccess(f.player, exposed)) {
                    changed(f, returnPage); return;
                }
                f.menu.clicked(source, 0, ContainerInput.PICKUP, f.player);
                // The stack is placed only while the target is unchanged; any leftover on the
                // cursor goes back to the source.
                if (f.player.containerMenu == f.menu && !f.menu.getCarried().isEmpty() && ItemStack.matches(expected, target.getItem()))
                    f.menu.clicked(destination, 0, ContainerInput.PICKUP, f.player);
                if (f.player.containerMenu == f.menu && !f.menu.getCarried().isEmpty())
                    f.menu.clicked(source, 0, ContainerInput.PICKUP, f.player);
                complete(f, returnPage);
            });
        }
        if (current > 0) { buttons.add(text("previous")); selected.add(() -> takeTargets(f, source, current - 1, returnPage)); }
        if (current + 1 < pages) { buttons.add(text("more")); selected.add(() -> takeTargets(f, source, current + 1, returnPage)); }
        buttons.add(Component.translatable("gui.back")); selected.add(() -> main(f, returnPage));
        send(f, new View(text("stack", item.getHoverName(), item.getCount()),
                text(targets.isEmpty() ? "take_no_space" : "take_destination"), buttons, index -> selected.get(index).run(), () -> close(f)));
    }

    private static void settleCursor(Frame f) {
        // Ends the form whenever this menu is still open with an item on its cursor.
        if (f.player.containerMenu == f.menu && !f.menu.getCarried().isEmpty()) {
            close(f);
        }
    }
    /**
     * Tells the player the menu changed, then redraws the given page or closes the form if it is
     * no longer valid.
     */
    private static void changed(Frame f, int page) { f.player.sendOverlayMessage(text("changed")); if (valid(f)) main(f, page); else close(f); }
    /**
     * Runs after an action: it settles the cursor, resends the player's own inventory in full, and
     * then redraws or closes.
     */
    private static void complete(Frame f, int page) { settleCursor(f); if (!f.player.hasDisconnected()) f.player.inventoryMenu.broadcastFullState(); if (valid(f)) main(f, page); else close(f); }

    /**
     * Each page gets a new revision and a lifetime of 1800 ticks. once allows a single answer per
     * page. Answers are deferred with server.execute and checked again there: the same player
     * object, a valid frame, the latest revision, and not expired. For exchanges the session
     * revision is snapshotted, so an offer that changed sends the player back to page 0.
     */
    private static void send(Frame f, View view) {
        if (!valid(f)) return; var p = f.player; var server = p.level().getServer();
        long revision = ++f.revision; f.until = p.level().getGameTime() + 1_800L;
        var once = new AtomicBoolean(); int version = f.menu instanceof ExchangeMenu exchange ? exchange.session.revision : -1;
        IntConsumer select = index -> {
            if (index < 0 || index >= view.buttons().size() || !once.compareAndSet(false, true)) return;
            server.execute(() -> {
                if (server.getPlayerList().getPlayer(p.getUUID()) != p || !valid(f) || f.revision != revision
                        || p.level().getGameTime() > f.until) {
                    return;
                }
                if (f.menu instanceof ExchangeMenu exchange && exchange.session.revision != version) {
                    p.sendOverlayMessage(text("offer_changed")); main(f, 0); return;
                }
                view.select().accept(index);
            });
        };
        // Cancel closes the form only if this page is still the latest, so a late cancel from an
        // older page cannot end a newer one.
        Runnable cancel = () -> {
            if (!once.compareAndSet(false, true)) return;
            server.execute(() -> { if (server.getPlayerList().getPlayer(p.getUUID()) == p && FRAMES.get(p) == f && f.revision == revision) close(f); });
        };
        // Exceptions and linkage errors thrown by the provider count as not shown, so the form
        // closes and the player sees "unavailable".
        boolean sent; try { sent = provider.test(p, new View(view.title(), view.content(), view.buttons(), select, cancel)); }
        catch (RuntimeException | LinkageError error) { sent = false; }
        if (!sent) { close(f); p.sendOverlayMessage(text("unavailable")); }
    }
    /**
     * Removes only this exact frame. The container is closed only if it is still the frame's menu,
     * and the inventory is then resent.
     */
    private static void close(Frame f) {
        var p = f.player;
        if (FRAMES.remove(p, f) && p.containerMenu == f.menu) {
            p.closeContainer();
            if (!p.hasDisconnected()) p.inventoryMenu.broadcastFullState();
        }
    }
    /**
     * Ends the player's current frame, if there is one.
     */
    public static void otherForm(ServerPlayer p) { var f = FRAMES.get(p); if (f != null) close(f); }
    /**
     * Runs every 20 server ticks. It closes frames whose player object has left the player list,
     * that are invalid, or that are past until. Windows are dropped for offline players, and when
     * older than ten seconds with no frame for that UUID. Expired retired ids are pruned, and maps
     * that are empty or belong to offline players are removed.
     */
    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        for (var f : List.copyOf(FRAMES.values())) {
            var live = server.getPlayerList().getPlayer(f.player.getUUID());
            if (live != f.player || !valid(f) || f.player.level().getGameTime() > f.until) close(f);
        }
        long now = System.nanoTime(); var alive = new HashSet<UUID>();
        for (var p : server.getPlayerList().getPlayers()) alive.add(p.getUUID());
        WINDOWS.entrySet().removeIf(entry -> !alive.contains(entry.getKey())
                || now - entry.getValue().created() > 10_000_000_000L
                && FRAMES.keySet().stream().noneMatch(player -> player.getUUID().equals(entry.getKey())));
        RETIRED.entrySet().removeIf(entry -> {
            entry.getValue().entrySet().removeIf(id -> now - id.getValue() >= 0);
            return !alive.contains(entry.getKey()) || entry.getValue().isEmpty();
        });
    }
    /**
     * Closes every frame first, then empties all three maps.
     */
    public static void clear() { for (var f : List.copyOf(FRAMES.values())) close(f); FRAMES.clear(); WINDOWS.clear(); RETIRED.clear(); }
    private PurposeForms() {}
}
