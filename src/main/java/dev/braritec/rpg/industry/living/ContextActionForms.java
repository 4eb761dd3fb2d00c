/*
 * Shows context action menus as a chain of forms through an installed provider, for players for
 * whom ContextActionMenu.open routes here. open checks the player, installs a form-only
 * ContextActionMenu directly as the container menu and shows the main list. From that list, detail
 * shows one action, and only after an Execute press does it run through formAction. Each send
 * bumps the menu's form revision and wraps the button callbacks. A reply therefore runs once, only
 * on the server thread, and only if the player, connection and revision are unchanged; replies to
 * an older form get an expired notice instead.
 */
package dev.braritec.rpg.industry.living;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Optional form-based presentation of context action menus for bridged players. Every answer is
 * handled on the server thread and revalidated against the player, connection and form revision.
 */
public final class ContextActionForms {
    /**
     * The compact constructor copies the title, content and button list.
     */
    public record View(Component title, Component content, List<Component> buttons,
                       IntConsumer select, Runnable close) {
        public View {
            title = title.copy();
            content = content.copy();
            buttons = List.copyOf(buttons);
        }
    }

    /**
     * Stays null until install is called; until then every open only shows the unavailable
     * message.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public static void install(BiPredicate<ServerPlayer, View> value) {
        provider = Objects.requireNonNull(value);
    }

    private static Component text(String key, Object... args) {
        return Component.translatable("context_action.braritec_rpg." + key, args);
    }

    static void open(ServerPlayer p, Component title, List<ContextActionMenu.Action> actions,
                     BooleanSupplier context) {
        open(p, title, Component.empty(), actions, context);
    }

    static void open(ServerPlayer p, Component title, Component summary,
                     List<ContextActionMenu.Action> actions, BooleanSupplier context) {
        if (provider == null) {
            p.sendOverlayMessage(text("unavailable"));
            return;
        }
        // Refuse while the player is gone, dead, spectating or holds an item on the cursor.
        if (p.hasDisconnected() || !p.isAlive() || p.isSpectator()
                || !p.containerMenu.getCarried().isEmpty()
                || !p.inventoryMenu.getCarried().isEmpty()) return;
        // Any open container is closed before the context check, and before the new menu replaces
        // it.
        p.closeContainer();
        if (!context.getAsBoolean()) return;
        // The menu reuses the player's inventory menu id and is assigned to containerMenu
        // directly, not through openMenu.
        var transport = new ContextActionMenu(p.inventoryMenu.containerId, p.getInventory(),
                p, title, summary, actions, context);
        // Arm form-only mode before the menu is installed so regular chest clicks are ignored.
        transport.formTransport();
        // stillValid already sees the form deadline set just above, so a failing caller predicate
        // aborts before installation.
        if (!transport.stillValid(p)) return;
        p.containerMenu = transport;
        main(transport);
    }

    public static void otherForm(ServerPlayer p) {
        // Closes only a form-only menu, leaving a regular chest menu open.
        if (p.containerMenu instanceof ContextActionMenu menu && menu.formOnly()) p.closeContainer();
    }

    private static boolean valid(ContextActionMenu menu) {
        ServerPlayer p = menu.formOwner();
        // The menu must still be the player's current container, so once it has been closed or
        // replaced, every later step stops.
        return !p.hasDisconnected() && p.containerMenu == menu && menu.stillValid(p);
    }

    private static void main(ContextActionMenu menu) {
        if (!valid(menu)) return;
        ArrayList<Component> labels = new ArrayList<>();
        menu.formActions().forEach(a -> labels.add(a.title()));
        // Done is always the last label, so with three actions the labels number four and index 3
        // closes the menu.
        labels.add(Component.translatable("gui.done"));
        Component summary = menu.formSummary();
        // With an empty summary the body is just the hint; otherwise the hint follows after a
        // blank line.
        Component body = summary.getString().isEmpty() ? text("hint")
                : summary.copy().append("\n\n").append(text("hint"));
        send(menu, new View(menu.formTitle(), body, labels, index -> {
            if (index == labels.size() - 1) menu.formOwner().closeContainer();
            else detail(menu, index);
        }, () -> menu.formOwner().closeContainer()));
    }

    private static void detail(ContextActionMenu menu, int index) {
        // The index is checked again because the actions are re-read from the menu, not taken from
        // the labels.
        if (!valid(menu) || index < 0 || index >= menu.formActions().size()) return;
        ContextActionMenu.Action a = menu.formActions().get(index);
        if (!a.operation()) {
            // Pure inspection: Back re-enters the revalidated menu; it grants or queues nothing.
            send(menu, new View(a.title(), a.detail(), List.of(text("back"),
                    Component.translatable("gui.done")), button -> {
                if (button == 0) main(menu);
                else menu.formOwner().closeContainer();
            }, () -> menu.formOwner().closeContainer()));
            return;
        }
        // Operations need an explicit Execute confirmation.
        send(menu, new View(a.title(), a.detail().copy().append("\n\n").append(text("cancel_free")),
                List.of(text("execute"), text("back"), Component.translatable("gui.done")), button -> {
            // Only button 0 runs the action; Back redraws the main list and any other index
            // closes.
            if (button == 0) menu.formAction(index); // Revalidates state once more.
            else if (button == 1) main(menu);
            else menu.formOwner().closeContainer();
        }, () -> menu.formOwner().closeContainer()));
    }

    private static void send(ContextActionMenu menu, View view) {
        ServerPlayer p = menu.formOwner();
        ServerGamePacketListenerImpl connection = p.connection;
        MinecraftServer server = p.level().getServer();
        // Each send raises the revision, so callbacks from any earlier form fail formCurrent.
        long revision = menu.nextForm();
        AtomicBoolean once = new AtomicBoolean();
        IntConsumer dispatch = index -> {
            // An out-of-range index returns before the flag is set, so it uses up nothing. The
            // first valid selection or close wins, and every later callback is dropped.
            if (index < 0 || index >= view.buttons().size() || !once.compareAndSet(false, true)) return;
            // Answers may arrive off the server thread, so all checks and effects are posted to
            // the server.
            server.execute(() -> {
                // A reconnect yields a different player object or connection, so answers meant for
                // the old session are ignored.
                if (server.getPlayerList().getPlayer(p.getUUID()) != p
                        || p.connection != connection) return;
                if (!menu.formCurrent(revision)) {
                    new ActionStatus(ActionStatus.Category.WAITING, "form_expired", text("expired"))
                            .notice(p, "context_form");
                    return;
                }
                view.select().accept(index);
            });
        };
        Runnable close = () -> {
            if (!once.compareAndSet(false, true)) return;
            server.execute(() -> {
                // A stale close is dropped silently; only a stale selection shows the expired
                // notice.
                if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection
                        && menu.formCurrent(revision)) view.close().run();
            });
        };
        boolean sent = false;
        try {
            // The provider receives a new View carrying the guarded callbacks, never the raw
            // select and close.
            sent = provider.test(p, new View(view.title(), view.content(), view.buttons(), dispatch, close));
        } catch (RuntimeException | LinkageError unavailable) {
            sent = false; // A failing bridge is treated like a refused form.
        }
        // A refused form closes the menu only if it is still installed, so the player is not left
        // in an invisible form-only menu.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendOverlayMessage(text("unavailable"));
        }
    }

    private ContextActionForms() {
    }
}
