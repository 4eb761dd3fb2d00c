/*
 * Shows a cargo counter as a server-driven form through a pluggable bridge rather than a container
 * screen. open builds a CargoMenu and assigns it directly as the player's open container. display
 * then turns the menu into a text body and a button list and passes a View to the bridge. A button
 * press is run on the server thread and checked against the same player, connection, menu and
 * token, then applied, and the form is redrawn. If no bridge is installed, or it declines or
 * throws, the menu is closed and the player told the form is unavailable.
 */
package dev.braritec.rpg.industry.cargo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.villager.Villager;

public final class CargoForms {
    /**
     * select receives the index of the pressed button, and close is run when the form is
     * dismissed.
     */
    public record View(Component title, Component content, List<Component> buttons, IntConsumer select, Runnable
            close) {
        public View {
            buttons = List.copyOf(buttons);
        }
    }

    /**
     * Static and null until install is called; every open and display goes through it.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public static void install(BiPredicate<ServerPlayer, View> bridge) {
        provider = Objects.requireNonNull(bridge);
    }

    public static void open(ServerPlayer p, Villager speaker) {
        if (provider == null) {
            p.sendOverlayMessage(CargoService.text("form_unavailable"));
            return;
        }
        // Opens only when the context check passes, no other menu is open, and nothing is held on
        // the cursor.
        if (!CargoService.context(p) || p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty())
            return;
        CargoMenu menu = new CargoMenu(p.inventoryMenu.containerId, p.getInventory(), p, speaker);
        if (!menu.stillValid(p)) {
            // removed is called so the menu's teardown runs even though it was never shown.
            menu.removed(p);
            return;
        }
        menu.formOnly();
        p.containerMenu = menu;
        display(menu);
    }

    private static void display(CargoMenu menu) {
        ServerPlayer p = menu.owner();
        // display runs again after every action, so it stops once another container has replaced
        // this menu or the menu is no longer valid.
        if (p.containerMenu != menu || !menu.stillValid(p)) return;
        menu.refreshView();
        MutableComponent body = Component.empty();
        // When value 0 is anything other than 1, recovery text is shown instead of the item names
        // from slots 2 to 6.
        if (menu.value(0) != 1) body.append(CargoService.text("recovery"));
        else {
            for (int slot = 2; slot < 7; slot++) body.append(menu.getSlot(slot).getItem().getHoverName()).append("\n\n");
        }

        ArrayList<Component> labels = new ArrayList<>();
        ArrayList<Integer> actions = new ArrayList<>();
        // This fixed id order sets the button order. labels and actions grow together, so button i
        // maps to actions.get(i), and the index right after the last action is refresh.
        for (int action : List.of(0, 1, 13, 2, 3, 4, 5, 6, 7, 8, 14, 9, 10, 11)) if (menu.visible(action)
                && menu.allows(action)) {
            labels.add(CargoService.text("action." + action));
            actions.add(menu.encoded(action));
        }
        int refresh = labels.size();
        labels.add(CargoService.text("refresh"));
        int done = labels.size();
        labels.add(Component.translatable("gui.done"));
        // Each View accepts one response; after a press or close, later callbacks on it are
        // ignored, and every redraw builds a new View with a fresh flag.
        AtomicBoolean once = new AtomicBoolean();
        int token = menu.token();
        MinecraftServer server = p.level().getServer();
        ServerGamePacketListenerImpl connection = p.connection;
        // Closing is deferred to the server thread and happens only if the same player object,
        // connection and menu are still current, so a stale form cannot close a newer screen.
        Runnable close = () -> {
            if (once.compareAndSet(false, true)) server.execute(() -> {
                if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection
                        && p.containerMenu == menu) p.closeContainer();
            });
        };
        boolean sent;
        try {
            sent = provider.test(p, new View(CargoService.text("title"), body, labels, index -> {
                if (index == done) {
                    close.run();
                    return;
                }
                // With three actions, indexes 0 to 2 run actions, 3 is refresh, and 4 is done;
                // anything negative or past refresh is ignored.
                if (index < 0 || index > refresh || !once.compareAndSet(false, true)) return;
                server.execute(() -> {
                    if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection) return;
                    if (p.containerMenu != menu) {
                        if (p.containerMenu == p.inventoryMenu) p.sendOverlayMessage(CargoService.text("expired"));
                        return;
                    }
                    if (!menu.stillValid(p)) {
                        p.closeContainer();
                        p.sendOverlayMessage(CargoService.text("expired"));
                        return;
                    }
                    // A token that changed since this form was built, or the refresh index, skips
                    // the action, and the menu is simply redrawn.
                    if (menu.token() == token && index < actions.size()) menu.formAction(actions.get(index));
                    if (p.containerMenu == menu) display(menu);
                });
            }, close));
        } catch (RuntimeException | LinkageError unavailable) {
            sent = false;
        }
        // The menu is closed only if it is still the open container, so a menu already replaced is
        // left alone.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendOverlayMessage(CargoService.text("form_unavailable"));
        }
    }

    private CargoForms() {
    }
}
