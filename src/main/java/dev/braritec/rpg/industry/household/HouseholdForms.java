/*
 * Shows a HouseholdMenu as a text form through a transport installed from outside. open puts the
 * menu in place of the player's inventory menu. display then builds the body from menu values and
 * slots, and the buttons from the allowed actions plus refresh and done, and hands a View to the
 * transport. A selection is moved to the server thread, where player, connection and menu are
 * checked again and the click is applied if the token is unchanged. The view is then rebuilt and
 * sent again. One flag per view lets only the first selection or close act.
 */
package dev.braritec.rpg.industry.household;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

/** Ponte entre o menu da família e um transporte externo de formulários. */
public final class HouseholdForms {
    /**
     * select receives a button's position in buttons, and close is run when the form is dismissed.
     */
    public record View(Component title, Component content, List<Component> buttons,
                       IntConsumer select, Runnable close) {
        /**
         * The button list is copied, so later changes to the caller's list do not reach the view.
         */
        public View { buttons = List.copyOf(buttons); }
    }

    /**
     * Shared by all servers; until install sets it, every open only sends the pending message.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public static void install(BiPredicate<ServerPlayer, View> transport) {
        provider = Objects.requireNonNull(transport);
    }

    public static void open(ServerPlayer p, BlockPos anchor, Villager child) {
        if (provider == null) { p.sendSystemMessage(HouseholdService.text("bridge_pending")); return; }
        // HouseholdService.view decides whether the player may see the screen at all.
        if (!HouseholdService.view(p)) return;
        // The menu opens only when the inventory menu is current and nothing is carried, so it
        // never replaces another container or a held stack.
        if (p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty()) return;
        HouseholdMenu menu = new HouseholdMenu(p.inventoryMenu.containerId, p.getInventory(), p, anchor, child);
        p.containerMenu = menu;
        display(menu);
    }

    private static void display(HouseholdMenu menu) {
        ServerPlayer p = menu.owner();
        // Returns when the menu was replaced or is no longer valid, which ends the redisplay chain
        // after a click.
        if (p.containerMenu != menu || !menu.stillValid(p)) return;
        menu.refreshView();
        MutableComponent body = Component.empty();
        // When value 0 is not 1, only the recovery text is shown and the mode-specific body is
        // skipped.
        if (menu.value(0) != 1) body.append(HouseholdService.text("recovery"));
        else {
        // value 1 picks the mode: 0 shows slot 2 with the ceremony text, 1 shows slot 3 with ward
        // help, and anything else shows slots 4 and 5 with the legacy text; slots 0 and 1 are
        // shown in every mode but 1.
        if (menu.value(1) != 1) {
            body.append(menu.getSlot(0).getItem().getHoverName()).append("\n")
                    .append(menu.getSlot(1).getItem().getHoverName()).append("\n\n");
        }
        if (menu.value(1) == 0) body.append(menu.getSlot(2).getItem().getHoverName()).append("\n\n")
                .append(HouseholdService.text(menu.value(5) == 1 ? "ceremony_ready" : "ceremony_needed"));
        else if (menu.value(1) == 1) body.append(menu.getSlot(3).getItem().getHoverName()).append("\n\n")
                .append(HouseholdService.text("ward_help"));
        else {
            ItemStack source = menu.getSlot(4).getItem();
            body.append(HouseholdService.text("inventory_slot", menu.value(13))).append("\n")
                    .append(HouseholdService.itemDescription(source)).append("\n\n");
            if (menu.getSlot(5).hasItem()) body.append(HouseholdService.itemDescription(menu.getSlot(5).getItem())).append("\n");
            body.append(menu.legacyDescription());
        }
        // A positive value 12 picks a review text; otherwise the status text keyed by value 7 is
        // used, with value 21 as its argument in both cases.
        body.append("\n\n").append(HouseholdService.text(menu.value(12) > 0
                ? "review." + menu.value(12)
                : "status." + menu.value(7), menu.value(21)));
        }
        List<Component> buttons = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();
        for (int i = 0; i < 26; i++) if (menu.allows(i)) {
            if (i == 22) continue;
            // Actions 0 to 2 and 21 are always shown when allowed, and 23 only during review. Mode
            // 0 adds 3 to 10, mode 1 adds 11 and 12, and mode 2 adds 3, 4, 13 to 20, 24 and 25. In
            // mode 1 with actions 0, 5 and 11 allowed, only 0 and 11 become buttons.
            boolean visible = i < 3 || i == 21
                    || i == 23 && menu.value(12) > 0
                    || menu.value(1) == 0 && i >= 3 && i <= 10
                    || menu.value(1) == 1 && (i == 11 || i == 12)
                    || menu.value(1) == 2 && (i == 3 || i == 4 || i >= 13 && i <= 20 || i == 24 || i == 25);
            if (!visible) continue;
        buttons.add(HouseholdService.text("action." + i));
        // actions runs in step with buttons, so a button's index finds its encoded id for
        // clickMenuButton.
        actions.add(menu.encoded(i));
        }
        // Refresh and done follow the action buttons: with three actions, refresh is index 3 and
        // done is index 4.
        int refresh = buttons.size();
        buttons.add(HouseholdService.text("refresh"));
        int done = buttons.size();
        buttons.add(Component.translatable("gui.done"));
        // The token is taken now, so a click answering an older state of the menu is dropped and
        // only the redisplay happens.
        int token = menu.token();
        ServerGamePacketListenerImpl connection = p.connection;
        MinecraftServer server = p.level().getServer();
        AtomicBoolean once = new AtomicBoolean();
        // close shares the once flag with select, so after the form is closed no selection acts,
        // and it closes only if the same player, connection and menu are still current.
        Runnable close = () -> {
            if (once.compareAndSet(false, true)) server.execute(() -> {
                if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection && p.containerMenu == menu) p.closeContainer();
            });
        };
        boolean sent;
        try {
            sent = provider.test(p, new View(HouseholdService.text("title"), body, buttons, index -> {
                if (index == done) {
                    close.run();
                    return;
                }
                // Out-of-range indices and any answer after the first are ignored; refresh passes
                // here but is not below actions.size(), so it only redisplays.
                if (index < 0 || index > refresh || !once.compareAndSet(false, true)) return;
                server.execute(() -> {
                    // The player may have left, reconnected or opened something else before this
                    // runs on the server thread.
                    if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection || p.containerMenu != menu || !menu.stillValid(p)) return;
                    if (menu.token() == token && index < actions.size()) menu.clickMenuButton(p, actions.get(index));
                    // Each redisplay builds a new View with its own once flag and token.
                    display(menu);
                });
            }, close));
        } catch (RuntimeException unavailable) {
            // A transport that throws is treated as a refusal.
            sent = false;
        }
        // The menu is closed only if it is still the open container, and the player is told the
        // bridge is unavailable.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendSystemMessage(HouseholdService.text("bridge_pending"));
        }
    }

    private HouseholdForms() { }
}
