/*
 * Presents naval chest menus to a player as button forms sent through a pluggable transport, not
 * as a chest screen. ship or navigation builds a Controller menu, makes it the player's container
 * menu, records a Frame for the player in FRAMES and renders the first page through main. Each
 * reply or cancel returns through the wrappers built in send, which move onto the server thread
 * and drop stale replies by checking the player object, the frame revision, the deadline and
 * valid. install must run before any form can open. tick expires frames, otherForm closes one, and
 * clear drops them all.
 */
package dev.braritec.rpg.industry.naval;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Presents the naval chest menus as paged button forms through an installed transport. */
public final class NavalForms {
    /**
     * One form screen: a title, body text, button labels, a callback that takes the pressed
     * button's index, and a close callback. The compact constructor copies buttons, so later edits
     * to the caller's list do not change a view that was already built.
     */
    public record View(Component title, Component content, List<Component> buttons,
                       IntConsumer select, Runnable close) {
        public View {
            buttons = List.copyOf(buttons);
        }
    }
    /**
     * The menu side that a form drives: refreshForm rebuilds the slot items, formActions names the
     * slots that get an execute button, formAction runs one of them, and purpose picks the title.
     */
    interface Controller {
        net.minecraft.world.inventory.ChestMenu menu();
        ServerPlayer player();
        String purpose();
        void refreshForm();
        void formAction(int slot);
        java.util.Set<Integer> formActions();
    }
    /**
     * Caps how many players can hold a frame at once; a player who already has a frame can reopen
     * even when the map is full.
     */
    private static final int MAX_LEASES = 128;
    private static final long REQUEST_TIMEOUT_TICKS = 1800L;
    /**
     * Stays null until install; while it is null, open refuses and shows the unavailable message.
     */
    private static BiPredicate<ServerPlayer, View> provider;
    /**
     * One open form session. connection is captured at creation, so valid fails once the player
     * has a different connection object. revision counts the views sent, and until is the
     * game-time deadline for replying to the latest one.
     */
    private static final class Frame {
        final Controller controller;
        final Object connection;
        long revision;
        long until;
        Frame(Controller controller) {
            this.controller = controller;
            connection = controller.player().connection;
        }
    }
    /**
     * Keyed by player object identity, so a new player object for the same account never matches
     * an old frame. Reply handlers reach it only through server.execute.
     */
    private static final Map<ServerPlayer, Frame> FRAMES =
            new IdentityHashMap<>();

    public static void install(BiPredicate<ServerPlayer, View> transport) {
        provider = java.util.Objects.requireNonNull(transport);
    }
    /** Opens the ship editor for the player as a form. */
    public static void ship(ServerPlayer player, BlockPos helm, ShipService.Live ship) {
        // Reuses the inventory menu's container id and switches the menu to form-only mode, so
        // chest clicks on it are ignored.
        open(player, () -> {
            ShipMenu menu = new ShipMenu(
                    player.inventoryMenu.containerId, player.getInventory(), player, helm, ship);
            menu.formTransport();
            return menu;
        });
    }

    /** Opens the voyage menu for the player as a form. */
    public static void navigation(ServerPlayer player) {
        open(player, () -> {
            NavalMenu menu = new NavalMenu(
                    player.inventoryMenu.containerId, player.getInventory(), player);
            menu.formTransport();
            return menu;
        });
    }
    /**
     * The order matters: the current container is closed before the factory builds the new menu,
     * then the new menu is checked with stillValid and the lease cap before it is installed and
     * the first page is sent.
     */
    private static void open(ServerPlayer player, Supplier<Controller> factory) {
        if (provider == null) {
            player.sendOverlayMessage(ShipService.text("form_unavailable"));
            return;
        }
        // Refuses without a message while the player is gone, dead, or holding an item on the
        // cursor in either menu.
        if (player.hasDisconnected() || !player.isAlive()
            || !player.containerMenu.getCarried().isEmpty()
                || !player.inventoryMenu.getCarried().isEmpty()) {
            return;
        }
        player.closeContainer();
        Controller controller = factory.get();
        if (!controller.menu().stillValid(player)) return;
        // The cap only stops new players; replacing an existing frame does not grow the map.
        if (!FRAMES.containsKey(player) && FRAMES.size() >= MAX_LEASES) {
            player.sendOverlayMessage(ShipService.text("form_unavailable"));
            return;
        }
        // Assigned directly, without opening a screen. valid requires this exact menu, so opening
        // any other container ends the form at its next step.
        player.containerMenu = controller.menu();
        Frame frame = new Frame(controller);
        FRAMES.put(player, frame);
        main(frame, 0);
    }
    private NavalForms() {}
    /**
     * Every check must pass; main, detail and send close the frame or skip sending as soon as one
     * fails.
     */
    private static boolean valid(Frame frame) {
        ServerPlayer player = frame.controller.player();
        return !player.hasDisconnected() && player.isAlive()
                && player.connection == frame.connection
                && FRAMES.get(player) == frame
                && player.containerMenu == frame.controller.menu()
                && frame.controller.menu().stillValid(player)
                && player.containerMenu.getCarried().isEmpty()
                && player.inventoryMenu.getCarried().isEmpty();
    }
    /**
     * Joins the hover name with each lore line, one per line; an item with no lore gives just its
     * name.
     */
    private static net.minecraft.network.chat.Component description(
            net.minecraft.world.item.ItemStack item) {
        net.minecraft.network.chat.MutableComponent text =
                net.minecraft.network.chat.Component.empty().append(item.getHoverName());
        for (net.minecraft.network.chat.Component line : item.getOrDefault(
                net.minecraft.core.component.DataComponents.LORE,
                net.minecraft.world.item.component.ItemLore.EMPTY).lines())
            text.append("\n").append(line);
        return text;
    }
    /**
     * Lists up to eight non-empty slots per page. For example, 19 visible slots give (19+7)/8 = 3
     * pages, and a request for page 5 is clamped to page 2, which shows visible entries 16 to 18.
     * After the item buttons come Back when page > 0, More when further pages exist, then Refresh
     * and Done; the button order matches the actions list index for index. With no visible items
     * there is still one page.
     */
    private static void main(Frame frame, int page) {
        if (!valid(frame)) {
            close(frame);
            return;
        }
        Controller controller = frame.controller;
        controller.refreshForm();
        net.minecraft.world.inventory.ChestMenu menu = controller.menu();
        java.util.ArrayList<Integer> visible = new java.util.ArrayList<>();
        // slot 35 is the close button; the form offers its own "done" button instead
        for (int i = 0; i < menu.getContainer().getContainerSize(); i++)
            if (i != 35 && !menu.getContainer().getItem(i).isEmpty()) visible.add(i);
        int pages = Math.max(1, (visible.size() + 7) / 8);
        page = Math.clamp(page, 0, pages - 1);
        // Copied into a variable the lambdas can capture, because page is reassigned by the clamp.
        int current = page;
        java.util.ArrayList<Component> labels = new java.util.ArrayList<>();
        java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();
        for (int i = page * 8; i < Math.min(visible.size(), page * 8 + 8); i++) {
            int slot = visible.get(i);
            labels.add(menu.getContainer().getItem(slot).getHoverName());
            actions.add(() -> detail(frame, slot, current));
        }
        if (page > 0) {
            labels.add(net.minecraft.network.chat.Component.translatable("gui.back"));
            actions.add(() -> main(frame, current - 1));
        }
        if (page + 1 < pages) {
            labels.add(ShipService.text("form_more"));
            actions.add(() -> main(frame, current + 1));
        }
        labels.add(ShipService.text("form_refresh"));
        actions.add(() -> main(frame, current));
        labels.add(net.minecraft.network.chat.Component.translatable("gui.done"));
        actions.add(() -> close(frame));
        // purpose "ship" selects the ship title; any other value selects the naval title.
        Component title = controller.purpose().equals("ship")
                ? ShipService.text("title") : NavalService.text("title");
        send(frame, new View(title, ShipService.text("form_hint"), labels,
                index -> actions.get(index).run(), () -> close(frame)));
    }
    private static void detail(Frame frame, int slot, int page) {
        if (!valid(frame)) {
            close(frame);
            return;
        }
        frame.controller.refreshForm();
        net.minecraft.world.inventory.ChestMenu menu = frame.controller.menu();
        // Copied as a snapshot of what the player is shown, so a later execute can tell if the
        // slot has changed since.
        net.minecraft.world.item.ItemStack item = menu.getContainer().getItem(slot).copy();
        if (item.isEmpty()) {
            main(frame, page);
            return;
        }
        // When the slot is actionable, Execute is index 0 and Back is index 1; otherwise Back is
        // the only button, at index 0.
        boolean actionable = frame.controller.formActions().contains(slot);
        java.util.ArrayList<Component> labels = new java.util.ArrayList<>();
        if (actionable) labels.add(ShipService.text("form_execute"));
        labels.add(net.minecraft.network.chat.Component.translatable("gui.back"));
        send(frame, new View(item.getHoverName(), description(item).copy().append("\n\n")
                .append(ShipService.text("form_cancel_free")), labels, index -> {
            if (actionable && index == 0) {
                frame.controller.refreshForm();
                // The menu is rebuilt before comparing. If the item in the slot no longer matches
                // the snapshot, the player is warned and sent back to the list without running the
                // action.
                if (!net.minecraft.world.item.ItemStack.matches(
                        item, menu.getContainer().getItem(slot))) {
                    frame.controller.player().sendOverlayMessage(
                            ShipService.text("form_changed"));
                    main(frame, page);
                    return;
                }
                frame.controller.formAction(slot);
                // The action may open another menu or close this one, so the list is redrawn only
                // if the frame is still valid.
                if (valid(frame)) main(frame, page);
            } else main(frame, page);
        }, () -> close(frame)));
    }
    private static void send(Frame frame, View view) {
        if (!valid(frame)) return;
        ServerPlayer player = frame.controller.player();
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        // Each send raises the revision, so replies to any earlier view fail the revision check.
        long revision = ++frame.revision;
        frame.until = player.level().getGameTime() + REQUEST_TIMEOUT_TICKS;
        // Only one reply is accepted per view, whether it is a select or a cancel. An out-of-range
        // index is rejected before the flag is set, so a valid press can still follow it.
        AtomicBoolean once = new AtomicBoolean();
        IntConsumer select = index -> {
            if (index < 0 || index >= view.buttons().size()
                    || !once.compareAndSet(false, true)) return;
            // The transport may call back from any thread, so the work is moved onto the server
            // thread. There the checks run again: the player is still the one listed, the frame is
            // valid, this is the latest view, and the deadline has not passed.
            server.execute(() -> {
                if (server.getPlayerList().getPlayer(player.getUUID()) != player
                        || !valid(frame) || frame.revision != revision
                        || player.level().getGameTime() > frame.until) return;
                view.select().accept(index);
            });
        };
        // Cancel closes the form only if this view is still the latest and the frame is still
        // mapped. It does not require valid.
        Runnable cancel = () -> {
            if (!once.compareAndSet(false, true)) return;
            server.execute(() -> {
                if (server.getPlayerList().getPlayer(player.getUUID()) == player
                        && frame.revision == revision && FRAMES.get(player) == frame)
                    close(frame);
            });
        };
        boolean sent;
        // A transport that returns false or throws ends the form and tells the player that forms
        // are unavailable.
        try {
            sent = provider.test(player, new View(view.title(), view.content(),
                    view.buttons(), select, cancel));
        } catch (RuntimeException | LinkageError unavailable) {
            sent = false;
        }
        if (!sent) {
            close(frame);
            player.sendOverlayMessage(ShipService.text("form_unavailable"));
        }
    }
    /**
     * Removes the frame only if it is still the one mapped to the player, so a stale frame cannot
     * remove a newer one. The container is closed only while it is still this menu.
     */
    private static void close(Frame frame) {
        ServerPlayer player = frame.controller.player();
        if (FRAMES.remove(player, frame)
                && player.containerMenu == frame.controller.menu()) player.closeContainer();
    }
    /** Closes the player's pending naval form when another form takes over. */
    public static void otherForm(ServerPlayer player) {
        Frame frame = FRAMES.get(player);
        if (frame != null) close(frame);
    }
    /**
     * Runs every 20 server ticks. It iterates over a copy because close removes entries from
     * FRAMES.
     */
    public static void tick(net.minecraft.server.MinecraftServer server) {
        if (server.getTickCount() % 20 != 0) return;
        for (Frame frame : java.util.List.copyOf(FRAMES.values())) {
            ServerPlayer player = frame.controller.player();
            if (server.getPlayerList().getPlayer(player.getUUID()) != player || !valid(frame)
                    || player.level().getGameTime() > frame.until) close(frame);
        }
    }
    /**
     * Closes every frame, then clears whatever is left.
     */
    public static void clear() {
        for (Frame frame : java.util.List.copyOf(FRAMES.values())) close(frame);
        FRAMES.clear();
    }
}
