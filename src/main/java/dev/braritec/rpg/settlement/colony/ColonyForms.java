/*
 * Shows colony menus as button forms through a pluggable transport rather than as a container
 * screen. install sets the transport, and open attaches a ColonyMenu to the player. main, detail
 * and execute then build views from the menu's container slots, and most choices lead back to
 * main. send wraps every view so that only its first answer is used, runs that answer on the
 * server thread, and checks the player, connection and form context again before the callback
 * runs.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class ColonyForms {
    /**
     * Shows a View to a player and returns whether it was sent; until install is called, open only
     * reports the form as unavailable.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public record View(Component title, Component content, List<Component> buttons, IntConsumer select,
                       Runnable close) {
        public View {
            // Buttons are copied so the indexes that select receives match the list that was
            // shown.
            buttons = List.copyOf(buttons);
        }
    }

    public static void install(BiPredicate<ServerPlayer, View> transport) {
        provider = Objects.requireNonNull(transport);
    }

    public static void open(ServerPlayer p, String town, Villager resident) {
        open(p, town, resident, false);
    }

    public static void openMasters(ServerPlayer p, String town, Villager resident) {
        open(p, town, resident, true);
    }

    /**
     * Does nothing while the player is gone, dead, holding an item on the cursor in either menu,
     * or using any container other than a ColonyMenu.
     */
    private static void open(ServerPlayer p, String town, Villager resident, boolean masters) {
        if (provider == null) {
            p.sendOverlayMessage(ColonyRuntime.text("form_unavailable"));
            return;
        }
        if (p.hasDisconnected() || !p.isAlive() || !p.containerMenu.getCarried().isEmpty()
                || !p.inventoryMenu.getCarried().isEmpty()
                || p.containerMenu != p.inventoryMenu && !(p.containerMenu instanceof ColonyMenu))
            return;
        // An already open ColonyMenu is closed and replaced by a fresh one that reuses the
        // inventory menu's container id.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer();
        ColonyMenu menu = new ColonyMenu(p.inventoryMenu.containerId, p.getInventory(), p, town, resident);
        if (masters) menu.masters();
        menu.formTransport();
        // The menu becomes the open container only if it is still valid after masters and
        // formTransport have run.
        if (!menu.stillValid(p)) return;
        p.containerMenu = menu;
        main(menu);
    }

    /**
     * Rechecked at every step because answers arrive later: the owner must be connected, this menu
     * must still be open, and the menu must still accept the player.
     */
    private static boolean valid(ColonyMenu menu) {
        ServerPlayer p = menu.formOwner();
        return !p.hasDisconnected() && p.containerMenu == menu && menu.stillValid(p);
    }

    private static Component title(ColonyMenu menu) {
        return ColonyRuntime.text(menu.formContext().resident() == null ? "title" : "resident_title");
    }

    private static Component details(ItemStack description) {
        MutableComponent out = Component.empty().append(description.getHoverName());
        for (Component line : description.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
            out.append("\n\n").append(line);
        return out;
    }

    private static void main(ColonyMenu menu) {
        if (!valid(menu)) return;
        menu.refreshForm();
        ColonyMenu.FormContext context = menu.formContext();
        Set<Integer> active = menu.formActions();
        ArrayList<Component> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        ItemStack header = menu.getContainer().getItem(0);
        MutableComponent body = Component.empty().append(header.getHoverName()).append("\n")
                .append(ColonyRuntime.text("tab." + context.tab())).append("\n\n")
                .append(ColonyRuntime.text("form_hint"));
        if (!header.isEmpty()) {
            labels.add(ColonyRuntime.text("form_details", header.getHoverName()));
            actions.add(() -> detail(menu, 0));
        }
        for (int slot = 1; slot < 54; slot++) {
            int selected = slot;
            ItemStack item = menu.getContainer().getItem(slot);
            // Slot 53 is never listed, and slot 9 is hidden on tab 1 of a resident menu.
            if (item.isEmpty() || slot == 53 || context.resident() != null && context.tab() == 1 && slot == 9)
                continue;
            labels.add(active.contains(slot) ? item.getHoverName() : ColonyRuntime.text("form_details", item.getHoverName()));
            // An active direct slot runs its action at once; any other slot, including an inactive
            // direct one, first opens a detail view.
            boolean direct = slot <= 6 || slot == 50 || slot == 51 || context.tab() == 1
                    && context.resident() == null && slot >= 9 && slot <= 16
                    || context.tab() == 1 && context.resident() != null && slot >= 18 && slot <= 23
                    || context.tab() == 0 && slot == 18;
            actions.add(direct && active.contains(slot) ? () -> execute(menu, context, selected) : () -> detail(menu, selected));
        }
        labels.add(ColonyRuntime.text("form_refresh"));
        actions.add(() -> main(menu));
        labels.add(Component.translatable("gui.done"));
        actions.add(() -> menu.formOwner().closeContainer());
        // Done is always the last label, so it becomes the close index: a header and two items
        // give the labels details, item, item, refresh and done, so the close index is 4.
        send(menu, context, new View(title(menu), body, labels, index -> {
            if (index >= 0 && index < actions.size()) actions.get(index).run();
        }, () -> menu.formOwner().closeContainer()), labels.size() - 1);
    }

    /**
     * Uses a copy of the slot's item and falls back to main if the slot has emptied since the list
     * was drawn.
     */
    private static void detail(ColonyMenu menu, int slot) {
        if (!valid(menu)) return;
        menu.refreshForm();
        ItemStack item = menu.getContainer().getItem(slot).copy();
        if (item.isEmpty()) {
            main(menu);
            return;
        }
        ColonyMenu.FormContext context = menu.formContext();
        boolean actionable = menu.formActions().contains(slot);
        ArrayList<Component> labels = new ArrayList<>();
        if (actionable) labels.add(ColonyRuntime.text("form_execute", item.getHoverName()));
        labels.add(ColonyRuntime.text("form_back"));
        // Button 0 executes only when the slot is active; every other choice returns to main, and
        // close index -1 means no button closes the form.
        send(menu, context, new View(item.getHoverName(), details(item), labels, index -> {
            if (actionable && index == 0) execute(menu, context, slot);
            else main(menu);
        }, () -> menu.formOwner().closeContainer()), -1);
    }

    private static void execute(ColonyMenu menu, ColonyMenu.FormContext expected, int slot) {
        if (!valid(menu)) return;
        menu.refreshForm();
        // A changed tab or resident, or a slot that is no longer active, means the player chose
        // from an outdated view, so the form is redrawn instead.
        if (!expected.equals(menu.formContext()) || !menu.formActions().contains(slot)) {
            menu.formOwner().sendOverlayMessage(ColonyRuntime.text("form_changed"));
            main(menu);
            return;
        }
        menu.formAction(slot);
        // The action may close or replace the menu, so main is redrawn only if the menu is still
        // valid.
        if (valid(menu)) main(menu);
    }

    private static void send(ColonyMenu menu, ColonyMenu.FormContext context, View view, int closeIndex) {
        ServerPlayer p = menu.formOwner();
        ServerGamePacketListenerImpl connection = p.connection;
        MinecraftServer server = p.level().getServer();
        // Only the first answer to this view is acted on, either a button or a close; later
        // answers are dropped.
        AtomicBoolean once = new AtomicBoolean();
        Runnable close = () -> {
            // The close waits for the server thread and happens only if the same player object,
            // connection and menu are still in place, so a late close cannot shut a newer
            // container.
            if (once.compareAndSet(false, true)) server.execute(() -> {
                if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection
                        && p.containerMenu == menu) p.closeContainer();
            });
        };
        boolean sent;
        try {
            sent = provider.test(p, new View(view.title(), view.content(), view.buttons(), index -> {
                // Indexes out of range are ignored and do not use up the once flag.
                if (index < 0 || index >= view.buttons().size()) return;
                if (index == closeIndex) {
                    close.run();
                    return;
                }
                if (!once.compareAndSet(false, true)) return;
                server.execute(() -> {
                    if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection
                            || !valid(menu)) return;
                    menu.refreshForm();
                    // The context is compared after refreshForm, so a choice made on an older tab
                    // or resident is redrawn instead of acted on.
                    if (!context.equals(menu.formContext())) {
                        p.sendOverlayMessage(ColonyRuntime.text("form_changed"));
                        main(menu);
                    } else view.select().accept(index);
                });
            }, close));
        } catch (RuntimeException | LinkageError unavailable) {
            sent = false;
        }
        // When the view could not be shown, the menu is closed so the player is not left inside a
        // form they cannot see.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendOverlayMessage(ColonyRuntime.text("form_unavailable"));
        }
    }

    private ColonyForms() {
    }
}
