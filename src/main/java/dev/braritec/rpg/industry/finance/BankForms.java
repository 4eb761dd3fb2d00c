/*
 * Shows the bank as a server-sent form instead of a container screen: open installs a form-only
 * BankMenu as the player's open menu, and display sends its summary and allowed actions through
 * the provider given to install. Each answer is applied on the server thread only while the same
 * player, connection and menu are still current, after which the form is sent again, until the
 * player picks done or the menu closes.
 */
package dev.braritec.rpg.industry.finance;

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

public final class BankForms {
    /**
     * buttons is copied so later changes to the caller's list do not alter a built view.
     */
    public record View(Component title, Component content, List<Component> buttons, IntConsumer select, Runnable close) { public View { buttons = List.copyOf(buttons); } }
    private static BiPredicate<ServerPlayer, View> provider;
    public static void install(BiPredicate<ServerPlayer, View> bridge) { provider = Objects.requireNonNull(bridge); }

    public static void open(ServerPlayer player) {
        if (provider == null) { player.sendOverlayMessage(FinanceService.text("form_unavailable")); return; }
        // Quietly does nothing unless the finance context holds, no other menu is open and the
        // cursor holds nothing.
        if (!FinanceService.context(player) || player.containerMenu != player.inventoryMenu || !player.inventoryMenu.getCarried().isEmpty()) return;
        // The menu reuses the inventory menu's container id and is assigned directly, without a
        // screen being opened.
        BankMenu menu = new BankMenu(player.inventoryMenu.containerId, player.getInventory(), player);
        if (!menu.stillValid(player)) { menu.removed(player); return; }
        menu.formOnly();
        player.containerMenu = menu;
        display(menu);
    }

    private static void display(BankMenu menu) {
        ServerPlayer player = menu.owner();
        if (player.containerMenu != menu || !menu.stillValid(player)) return;
        menu.refreshView();
        MutableComponent body = Component.empty();
        // When value 0 is anything but 1, recovery text replaces the names of slots 1 to 5.
        if (menu.value(0) != 1) body.append(FinanceService.text("recovery"));
        else for (int i = 1; i < 6; i++) body.append(menu.getSlot(i).getItem().getHoverName()).append("\n\n");
        ArrayList<Component> labels = new ArrayList<>();
        ArrayList<Integer> codes = new ArrayList<>();
        // Fixed button order, with action 21 after 4; hidden or disallowed actions are skipped,
        // and the parallel codes list keeps each button index tied to its encoded action.
        for (int action : List.of(0, 1, 2, 3, 4, 21, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19)) {
            if (!menu.visible(action) || !menu.allows(action)) continue;
            labels.add(FinanceService.text("action." + action));
            codes.add(menu.encoded(action));
        }
        // Refresh and done follow the actions, so with three actions refresh is choice 3 and done
        // choice 4.
        int refresh = labels.size(); labels.add(FinanceService.text("refresh"));
        int done = labels.size(); labels.add(Component.translatable("gui.done"));
        // closed lets each sent form be answered at most once: the first close or valid choice
        // wins and later ones are ignored.
        AtomicBoolean closed = new AtomicBoolean();
        int token = menu.token();
        MinecraftServer server = player.level().getServer();
        var connection = player.connection;
        Runnable close = () -> { if (closed.compareAndSet(false, true)) server.execute(() -> { if (server.getPlayerList().getPlayer(player.getUUID()) == player && player.connection == connection && player.containerMenu == menu) player.closeContainer(); }); };
        boolean sent;
        try {
            sent = provider.test(player, new View(FinanceService.text("title"), body, labels, choice -> {
                if (choice == done) { close.run(); return; }
                // Refresh passes this check but fails choice < codes.size() below, so it only
                // redisplays.
                if (choice < 0 || choice > refresh || !closed.compareAndSet(false, true)) return;
                server.execute(() -> {
                    if (server.getPlayerList().getPlayer(player.getUUID()) != player || player.connection != connection) return;
                    if (player.containerMenu != menu) {
                        if (player.containerMenu == player.inventoryMenu) player.sendOverlayMessage(FinanceService.text("expired"));
                        return;
                    }
                    if (!menu.stillValid(player)) { player.closeContainer(); player.sendOverlayMessage(FinanceService.text("expired")); return; }
                    // A changed token means the menu moved on since this form was built, so the
                    // stale action is dropped but the form is still redisplayed.
                    if (menu.token() == token && choice < codes.size()) menu.formAction(codes.get(choice));
                    if (player.containerMenu == menu) display(menu);
                });
            }, close));
        } catch (RuntimeException | LinkageError rejected) { sent = false; }
        if (!sent && player.containerMenu == menu) { player.closeContainer(); player.sendOverlayMessage(FinanceService.text("form_unavailable")); }
    }

    private BankForms() {}
}
