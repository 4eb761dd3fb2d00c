/*
 * Shows the hearing to bridged players as a server-built form instead of a container screen. open
 * replaces the player's open menu with a form-only JusticeMenu. display turns that menu's six text
 * slots and its allowed actions into a View and passes it to the installed adapter. Button presses
 * come back through the View callbacks and run on the server thread via formAction, then display
 * renders again. install must run before open, otherwise the player only gets the form_unavailable
 * message.
 */
package dev.braritec.rpg.settlement.justice;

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

public final class JusticeForms {
    /**
     * Static, so a single adapter serves every server in the process.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public record View(Component title, Component content, List<Component> buttons, IntConsumer select, Runnable close) {
        public View {
            buttons = List.copyOf(buttons);
        }
    }

    public static void install(BiPredicate<ServerPlayer, View> adapter) {
        provider = Objects.requireNonNull(adapter);
    }

    public static void open(ServerPlayer p, String town) {
        if (provider == null) { p.sendOverlayMessage(JusticeService.text("form_unavailable")); return; }
        // Opens only while the player is viewing the town, has no other container open, and holds
        // nothing on the cursor.
        if (!(JusticeService.viewing(p, town) && p.containerMenu == p.inventoryMenu
                && p.inventoryMenu.getCarried().isEmpty())) return;
        JusticeMenu menu = new JusticeMenu(p.inventoryMenu.containerId, p.getInventory(), town);
        if (!menu.stillValid(p)) return;
        // Form-only mode makes clickMenuButton ignore raw client button packets; only calls
        // through formAction are accepted.
        menu.formOnly();
        p.containerMenu = menu;
        display(menu);
    }

    private static void display(JusticeMenu menu) {
        ServerPlayer p = menu.owner();
        if (p.containerMenu != menu || !menu.stillValid(p)) return;
        menu.refresh();
        MutableComponent body = Component.empty();
        // Builds the body from the non-blank hover names of slots 0 to 5, with a blank line
        // between entries.
        for (int n = 0; n < 6; n++) { Component line = menu.getSlot(n).getItem().getHoverName(); if (!line.getString().isBlank()) body.append(line).append("\n\n"); }
        List<Component> labels = new ArrayList<>(); List<Integer> actions = new ArrayList<>();
        // Action 8 (close) is never listed here. Each label is paired with its token-encoded id:
        // with token 5, action 2 becomes 82.
        for (int action : List.of(0, 1, 2, 3, 4, 5, 6, 7, 9)) if (menu.allows(action)) { labels.add(JusticeService.text("action." + action)); actions.add(menu.encoded(action)); }
        // The extra "done" button sits at index done, one past the last listed action.
        int done = labels.size(); labels.add(Component.translatable("gui.done"));
        // Each rendered view accepts only one press or close; display creates a fresh flag every
        // time it runs.
        AtomicBoolean once = new AtomicBoolean();
        MinecraftServer server = p.level().getServer(); ServerGamePacketListenerImpl connection = p.connection; int token = menu.token();
        // Closing is deferred to the server thread and only happens if the same player object, on
        // the same connection, still has this menu open. This keeps a reconnect or a later menu
        // from being closed.
        Runnable close = () -> { if (once.compareAndSet(false, true)) server.execute(() -> { if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection && p.containerMenu == menu) p.closeContainer(); }); };
        boolean sent; try {
            sent = provider.test(p, new View(JusticeService.text("title"), body, labels, index -> {
                if (index == done) { close.run(); return; }
                // Out-of-range indexes return before touching once, so they do not use up the
                // view's single press.
                if (index < 0 || index >= actions.size() || !once.compareAndSet(false, true)) return;
                // If the menu's token changed since this view was built, the stale action is
                // dropped but the form is still redrawn.
                server.execute(() -> { if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection && p.containerMenu == menu) { if (!menu.stillValid(p)) { p.closeContainer(); return; } if (menu.token() == token) menu.formAction(actions.get(index)); if (p.containerMenu == menu) display(menu); } });
            }, close));
        } catch (RuntimeException | LinkageError unavailable) { sent = false; }
        if (!sent && p.containerMenu == menu) { p.closeContainer(); p.sendOverlayMessage(JusticeService.text("form_unavailable")); }
    }

    private JusticeForms() {}
}
