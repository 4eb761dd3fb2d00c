/*
 * Shows the origin menu through an external form provider set by install, not through a container
 * screen. open attaches a new OriginMenu as the player's open container. display refreshes that
 * menu, turns its labels and allowed actions into a View, and sends it. Each reply runs as a
 * server task and is checked against the same player, connection, menu and token. It is then
 * passed to clickMenuButton and followed by a fresh display, so every answer produces a new form.
 * If the provider declines or throws, the menu is closed.
 */
package dev.braritec.rpg.industry.origin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

public final class OriginForms {
    /**
     * Stays null until install runs, and until then open only sends bridge_pending.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public record View(Component title, Component content, List<Component> buttons,
                       IntConsumer select, Runnable close) {
        public View {
            buttons = List.copyOf(buttons);
        }
    }

    public static void install(BiPredicate<ServerPlayer, View> bridge) {
        provider = Objects.requireNonNull(bridge);
    }

    public static void open(ServerPlayer p, Villager resident) {
        if (provider == null) {
            p.sendSystemMessage(OriginService.text("bridge_pending"));
            return;
        }
        // Opens only when no other container is open and nothing is held on the cursor.
        if (!OriginService.visible(p, resident) || p.containerMenu != p.inventoryMenu
                || !p.inventoryMenu.getCarried().isEmpty()) {
            return;
        }
        // Reuses the inventory menu's container id. The menu is assigned straight to
        // containerMenu, which is what display and the reply checks compare against.
        var menu = new OriginMenu(p.inventoryMenu.containerId, p.getInventory(), p, resident);
        p.containerMenu = menu;
        display(menu);
    }

    private static void display(OriginMenu menu) {
        ServerPlayer p = menu.owner();
        if (p.containerMenu != menu || !menu.stillValid(p)) {
            return;
        }
        menu.refreshView();
        var content = Component.empty();
        // Slot 0 is not 1 when refreshView failed, so the form shows only the recovery text.
        if (menu.value(0) != 1) {
            content.append(OriginService.text("recovery"));
        } else {
            // The order 0, 3, 1, 2 shows the resident, the introduction, the objective and then
            // the mentor, following the slots refreshView fills.
            for (int slot : List.of(0, 3, 1, 2)) {
                content.append(menu.getSlot(slot).getItem().getHoverName()).append("\n\n");
            }
            content.append(OriginService.text("status." + menu.value(12)));
        }
        var labels = new ArrayList<Component>();
        var actions = new ArrayList<Integer>();
        // Only action ids 0–6 become buttons, and Done takes the place of close (7). actions keeps
        // each button's encoded value, which carries this view's token.
        for (int id = 0; id < 7; id++) {
            if (menu.allows(id)) {
                labels.add(id < 3 ? OriginKind.values()[id].title()
                        : OriginService.text("action." + id));
                actions.add(menu.encoded(id));
            }
        }
        // refresh equals actions.size(), so choosing refresh passes the index check but matches no
        // action and only redisplays.
        int refresh = labels.size();
        labels.add(OriginService.text("refresh"));
        int done = labels.size();
        labels.add(Component.translatable("gui.done"));
        // Shared by close and the select handler, so a view answers at most once; every display
        // creates a new flag.
        var once = new AtomicBoolean();
        int token = menu.token();
        var connection = p.connection;
        var server = p.level().getServer();
        Runnable close = () -> {
            if (once.compareAndSet(false, true)) {
                server.execute(() -> {
                    if (server.getPlayerList().getPlayer(p.getUUID()) == p
                            && p.connection == connection && p.containerMenu == menu) {
                        p.closeContainer();
                    }
                });
            }
        };
        boolean sent = false;
        try {
            sent = provider.test(p, new View(OriginService.text("title"), content, labels, index -> {
                if (index == done) {
                    close.run();
                    return;
                }
                // Negative or too-large indexes are ignored, and the flag blocks a second reply to
                // the same view.
                if (index < 0 || index > refresh || !once.compareAndSet(false, true)) {
                    return;
                }
                server.execute(() -> {
                    if (server.getPlayerList().getPlayer(p.getUUID()) != p
                            || p.connection != connection || p.containerMenu != menu
                            || !menu.stillValid(p)) {
                        return;
                    }
                    // A changed token means the form is stale, so the click is dropped, but the
                    // current state is still shown again.
                    if (menu.token() == token && index < actions.size()) {
                        menu.clickMenuButton(p, actions.get(index));
                    }
                    display(menu);
                });
            }, close));
        } catch (RuntimeException unavailable) {
            sent = false;
        }
        // A refusal or a provider exception closes the menu, so the player is not left inside a
        // container with no form.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendSystemMessage(OriginService.text("bridge_pending"));
        }
    }

    private OriginForms() {
    }
}
