/*
 * Drives the loom workshop through external modal forms instead of a chest screen. A HeraldryMenu
 * is installed without a visible container, and each screen is a View handed to an installed
 * provider, which renders it and later reports either a button index or a close. The screens are
 * main, designs, palette, compositions and detail, and most buttons end in a menu slot that
 * formAction executes. Every send bumps the menu's form revision and snapshots the player's
 * selection and offhand item. A reply is acted on only on the server thread, and only while the
 * player, connection, revision and those snapshots still match.
 */
package dev.braritec.rpg.industry.heraldry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

public final class HeraldryForms {
    public record View(Component title, Component content, List<Component> buttons,
                       IntConsumer select, Runnable close) {
        public View {
            // The copied button list is fixed, and send relies on its size to bound reply indices.
            buttons = List.copyOf(buttons);
        }
    }

    /**
     * Set by install. While it is null, open only reports the form as unavailable.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public static void install(BiPredicate<ServerPlayer, View> value) {
        provider = Objects.requireNonNull(value);
    }

    public static void open(ServerPlayer p, BlockPos pos) {
        if (provider == null) {
            p.sendOverlayMessage(HeraldryCatalog.text("form_unavailable"));
            return;
        }
        // Refuses to proceed away from a valid loom or while an item is held on the cursor,
        // because the open container is closed and replaced next.
        if (p.hasDisconnected() || !HeraldryService.loom(p, pos) || !p.containerMenu.getCarried().isEmpty()
                || !p.inventoryMenu.getCarried().isEmpty()) return;
        p.closeContainer();
        // The menu reuses the inventory menu's container id. It is set as containerMenu directly
        // rather than opened as a screen, and only if it is still valid after formTransport.
        HeraldryMenu menu = new HeraldryMenu(p.inventoryMenu.containerId, p.getInventory(), p, pos);
        menu.formTransport();
        if (!menu.stillValid(p)) return;
        p.containerMenu = menu;
        main(menu);
    }

    public static void otherForm(ServerPlayer p) {
        // Only a form-only heraldry menu is closed; any other menu is left open.
        if (p.containerMenu instanceof HeraldryMenu menu && menu.formOnly()) p.closeContainer();
    }

    private static boolean valid(HeraldryMenu menu) {
        ServerPlayer p = menu.formOwner();
        // A form callback is stale once the player has left, switched menus, or the menu has
        // stopped being valid.
        return !p.hasDisconnected() && p.containerMenu == menu && menu.stillValid(p);
    }

    private static Component details(HeraldryMenu menu, int slot) {
        ItemStack item = menu.getContainer().getItem(slot);
        MutableComponent result = Component.empty().append(item.getHoverName());
        for (Component line : item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
            result.append("\n").append(line);
        }
        return result;
    }

    private static void main(HeraldryMenu menu) {
        if (!valid(menu)) return;
        menu.refreshForm();
        ServerPlayer p = menu.formOwner();
        HeraldryState.Record r = HeraldryService.record(p);
        // Progress is shown out of the 18 catalogue designs.
        MutableComponent body = Component.empty().append(HeraldryCatalog.text("progress",
                r.found().size(), 18)).append("\n\n");
        if (r.selected() < 0) body.append(HeraldryCatalog.text("form_no_selection"));
        else body.append(HeraldryCatalog.text("selection", HeraldryCatalog.pattern(r.selected()),
                HeraldryCatalog.culture(HeraldryCatalog.DESIGNS.get(r.selected()).culture()),
                HeraldryCatalog.material(r.material()), HeraldryCatalog.text("variant." + r.variant())));
        body.append("\n\n").append(HeraldryCatalog.text("target")).append("\n")
                .append(p.getOffhandItem().isEmpty() ? HeraldryCatalog.text("form_no_target")
                        : p.getOffhandItem().getHoverName());
        List<Component> labels = List.of(HeraldryCatalog.text("form_design"),
                HeraldryCatalog.text("form_palette"), HeraldryCatalog.text("form_composition"),
                HeraldryCatalog.text("follow"), HeraldryCatalog.text("apply"),
                HeraldryCatalog.text("clear"), HeraldryCatalog.text("rescan"),
                HeraldryCatalog.text("folio"), HeraldryCatalog.text("help"),
                Component.translatable("gui.done"));
        // Buttons map onto the menu's slot indices.
        send(menu, new View(HeraldryCatalog.text("workshop"), body, labels, index -> {
            // Index 6 runs slot 44 at once, index 8 shows slot 0 as information only, and index 9
            // (Done) or anything else closes.
            switch (index) {
                case 0 -> designs(menu);
                case 1 -> palette(menu);
                case 2 -> compositions(menu);
                case 3 -> detail(menu, 36, true);
                case 4 -> detail(menu, 40, true);
                case 5 -> detail(menu, 42, true);
                case 6 -> execute(menu, 44);
                case 7 -> detail(menu, 45, true);
                case 8 -> detail(menu, 0, false);
                default -> p.closeContainer();
            }
        }, () -> p.closeContainer()));
    }

    private static void designs(HeraldryMenu menu) {
        if (!valid(menu)) return;
        menu.refreshForm();
        ArrayList<Component> labels = new ArrayList<>();
        HeraldryState.Record r = HeraldryService.record(menu.formOwner());
        for (int n = 0; n < 18; n++) {
            labels.add(HeraldryCatalog.pattern(n).copy().append(" · ")
                    .append(HeraldryCatalog.text(r.discovery(n).isPresent() ? "known" : "missing")));
        }
        labels.add(HeraldryCatalog.text("form_back"));
        send(menu, new View(HeraldryCatalog.text("form_design"), HeraldryCatalog.text("form_design_help"),
                labels, index -> {
                    // Index 18 is Back. Design n opens slot 9 + n (for example, design 4 opens
                    // slot 13), and the action is offered only if that design is already
                    // discovered.
                    if (index == 18) main(menu);
                    else detail(menu, 9 + index, r.discovery(index).isPresent());
                }, () -> menu.formOwner().closeContainer()));
    }

    private static void palette(HeraldryMenu menu) {
        if (!valid(menu)) return;
        ArrayList<Component> labels = new ArrayList<>();
        for (int n = 0; n < HeraldryCatalog.MATERIALS.size(); n++) labels.add(HeraldryCatalog.material(n));
        labels.add(HeraldryCatalog.text("form_back"));
        send(menu, new View(HeraldryCatalog.text("form_palette"), HeraldryCatalog.text("color_help"),
                labels, index -> {
                    if (index == HeraldryCatalog.MATERIALS.size()) main(menu);
                    else {
                        HeraldryState.Record r = HeraldryService.record(menu.formOwner());
                        // Keeps the selected design and variant, replaces only the material with
                        // the chosen index, then returns to the main screen.
                        HeraldryService.choose(menu.formOwner(), r.selected(), index, r.variant());
                        main(menu);
                    }
                }, () -> menu.formOwner().closeContainer()));
    }

    private static void compositions(HeraldryMenu menu) {
        if (!valid(menu)) return;
        menu.refreshForm();
        List<Component> labels = List.of(HeraldryCatalog.text("variant.0"),
                HeraldryCatalog.text("variant.1"), HeraldryCatalog.text("variant.2"),
                HeraldryCatalog.text("form_back"));
        send(menu, new View(HeraldryCatalog.text("form_composition"),
                HeraldryCatalog.text("form_composition_help"), labels, index -> {
                    // Variants 0 to 2 open slots 32 to 34, and index 3 is Back.
                    if (index == 3) main(menu);
                    else detail(menu, 32 + index, true);
                }, () -> menu.formOwner().closeContainer()));
    }

    private static void detail(HeraldryMenu menu, int slot, boolean action) {
        if (!valid(menu)) return;
        menu.refreshForm();
        ArrayList<Component> labels = new ArrayList<>();
        // With an action, button 0 executes the slot and button 1 goes back. Without one, the only
        // button is 0 (Back), which the else branch handles.
        if (action) labels.add(HeraldryCatalog.text("form_execute"));
        labels.add(HeraldryCatalog.text("form_back"));
        send(menu, new View(menu.getContainer().getItem(slot).getHoverName(),
                details(menu, slot).copy().append("\n\n")
                        .append(HeraldryCatalog.text("form_cancel_free")), labels,
                index -> {
                    if (action && index == 0) execute(menu, slot);
                    else main(menu);
                }, () -> menu.formOwner().closeContainer()));
    }

    private static void execute(HeraldryMenu menu, int slot) {
        if (!valid(menu)) return;
        // The action may close or invalidate the menu, so the main screen is redrawn only if the
        // menu is still current.
        menu.formAction(slot);
        if (valid(menu)) main(menu);
    }

    private static void send(HeraldryMenu menu, View view) {
        ServerPlayer p = menu.formOwner();
        ServerGamePacketListenerImpl connection = p.connection;
        MinecraftServer server = p.level().getServer();
        // Taking a new revision makes the callbacks of every earlier View stale.
        long revision = menu.nextForm();
        HeraldryState.Record selection = HeraldryService.record(p);
        // Copied so that later changes to the offhand stack cannot alter the snapshot.
        ItemStack held = p.getOffhandItem().copy();
        // Shared by dispatch and close so that only the first reply per View takes effect. An
        // out-of-range index returns before touching it, which leaves the View still answerable.
        AtomicBoolean once = new AtomicBoolean();
        IntConsumer dispatch = index -> {
            if (index < 0 || index >= view.buttons().size() || !once.compareAndSet(false, true)) return;
            // Work is moved onto the server thread with server.execute, so player and menu state
            // are read and changed only there.
            server.execute(() -> {
                // A reconnect yields a different player object or connection, and a newer form
                // bumps the revision; in either case the reply is ignored.
                if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection
                        || !menu.formCurrent(revision)) return;
                // If the selection or the offhand item changed since the View was built, the
                // choice is dropped and a fresh main screen is shown.
                if (!selection.equals(HeraldryService.record(p)) || !ItemStack.matches(held, p.getOffhandItem())) {
                    p.sendOverlayMessage(HeraldryCatalog.text("form_changed"));
                    main(menu);
                    return;
                }
                view.select().accept(index);
            });
        };
        Runnable close = () -> {
            if (!once.compareAndSet(false, true)) return;
            server.execute(() -> {
                if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection
                        || !menu.formCurrent(revision)) return;
                view.close().run();
            });
        };
        boolean sent;
        try {
            // The provider receives the guarded callbacks, never the View's own select and close.
            sent = provider.test(p, new View(view.title(), view.content(), view.buttons(), dispatch, close));
        } catch (RuntimeException | LinkageError unavailable) {
            sent = false;
        }
        // Without a delivered form, the invisible menu would stay open with no way to answer it,
        // so it is closed if it is still current.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendOverlayMessage(HeraldryCatalog.text("form_unavailable"));
        }
    }

    private HeraldryForms() {
    }
}
