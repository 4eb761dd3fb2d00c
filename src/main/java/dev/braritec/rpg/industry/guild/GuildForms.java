/*
 * Presents the guild menu as a text form with a list of buttons, sent through a transport
 * installed once with install. open makes a server-side GuildMenu the player's open container, and
 * display builds the body and buttons from that menu's synced values. Each button runs through
 * clickMenuButton with a token-encoded id, so form clicks pass the same checks as container
 * clicks. A form accepts one selection or close, which runs on the server thread only if the
 * player, connection and menu are unchanged. If the token moved on meanwhile, the form is rebuilt
 * instead.
 */
package dev.braritec.rpg.industry.guild;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class GuildForms {
    public record View(
            Component title, Component content, List<Component> buttons,
            IntConsumer select, Runnable close) {
        public View {
            buttons = List.copyOf(buttons);
        }
    }

    /**
     * Stays null until install is called; while it is null, open only sends the bridge_pending
     * message.
     */
    private static BiPredicate<ServerPlayer, View> provider;

    public static void install(BiPredicate<ServerPlayer, View> transport) {
        provider = Objects.requireNonNull(transport);
    }

    public static void open(ServerPlayer p, BlockPos pos) {
        if (provider == null) {
            p.sendSystemMessage(GuildService.text("bridge_pending"));
            return;
        }
        // Opens only when the player may view the table, has no other menu open and is not holding
        // a carried item.
        if (!GuildService.view(p, p.level(), pos)
                || p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty()) return;
        // Reuses the inventory menu's container id, since this menu replaces it without a
        // client-side screen.
        GuildMenu menu = new GuildMenu(p.inventoryMenu.containerId, p.getInventory(), p, pos);
        p.containerMenu = menu;
        menu.refreshView();
        display(menu, false);
    }

    private static void display(GuildMenu menu, boolean roles) {
        ServerPlayer p = menu.owner();
        // Calls made after the menu was replaced or became invalid do nothing.
        if (p.containerMenu != menu || !menu.stillValid(p)) return;
        menu.refreshView();
        // Captured when the form is built; dispatch compares it with the menu's current token
        // before running an action.
        int token = menu.token();
        MutableComponent body = Component.empty().append(menu.getSlot(0).getItem().getHoverName())
                .append(" · ").append(GuildService.text("role." + menu.value(2))).append("\n\n");
        List<Runnable> actions = new ArrayList<>();
        List<Component> buttons = new ArrayList<>();
        Consumer<Runnable> addRefresh = action -> {
            buttons.add(GuildService.text("refresh"));
            actions.add(action);
        };
        // Slot 0 is 1 only after a successful refresh. Otherwise only recovery text and the shared
        // buttons are shown.
        if (menu.value(0) != 1) {
            body.append(GuildService.text("recovery"));
        } else if (roles) {
            for (int role = 1; role <= 3; role++) body.append(GuildService.text("role." + role))
                    .append(": ").append(GuildService.text("role_help." + role)).append("\n");
            body.append("\n").append(GuildService.text("member",
                            menu.getSlot(1).getItem().getHoverName(),
                            GuildService.text("role." + menu.value(10))))
                    .append("\n").append(GuildService.text("roles_scope"));
            button(menu, buttons, actions, 8, "previous_member", roles);
            button(menu, buttons, actions, 9, "next_member", roles);
            button(menu, buttons, actions, 10, "promote", roles);
            button(menu, buttons, actions, 11, "demote", roles);
        } else {
            // The clamp keeps the index inside the three project values even if slot 1 holds an
            // unexpected number.
            GuildProject kind = GuildProject.values()[Math.clamp(menu.value(1), 0, 2)];
            body.append(kind.title()).append("\n");
            // For each need, the arguments are the stock (slots 14-16), the required count (11-13)
            // and the amount the player's quote would donate (17-19).
            for (int i = 0; i < 3; i++) body.append(GuildService.text("material",
                                    GuildService.text("resource." + kind.needs.get(i).resource().key()),
                                    menu.value(14 + i), menu.value(11 + i), menu.value(17 + i)))
                    .append("\n");
            body.append("\n").append(menu.value(28) == 1 ? GuildService.text("work_recorded")
                    : GuildService.text("work." + kind.id, menu.value(26)));
            // A nonzero status wins, with slot 32 giving the seconds left. Otherwise the hint
            // follows stage 0, stage 2, not enrolled, no work recorded and, last, materials.
            body.append("\n\n").append(menu.value(30) != 0
                    ? GuildService.text("status." + menu.value(30), menu.value(32))
                    : GuildService.text(menu.value(3) == 0 ? "needs_start"
                            : menu.value(3) == 2 ? "completed"
                            : menu.value(6) == 0 ? "needs_enrol"
                            : menu.value(28) == 0 ? "needs_work" : "needs_materials"));
            // Tab buttons use action ids 0-2, which match the project ordinals.
            for (GuildProject other : GuildProject.values())
                button(menu, buttons, actions, other.ordinal(), "tab." + other.id, roles);
            button(menu, buttons, actions, 3, "enrol", roles);
            button(menu, buttons, actions, 4, "donate", roles);
            button(menu, buttons, actions, 5, "register_work", roles);
            // Action 6 is labelled repeat once the project has completed (stage 2), and start
            // otherwise.
            button(menu, buttons, actions, 6, menu.value(3) == 2 ? "repeat" : "start", roles);
        }
        // The tab toggle is not a menu action: it is never gated by the mask and only redraws the
        // other mode.
        buttons.add(GuildService.text(roles ? "projects_tab" : "roles_tab"));
        actions.add(() -> display(menu, !roles));
        button(menu, buttons, actions, 7, "claim", roles);
        button(menu, buttons, actions, 13, "guide", roles);
        addRefresh.accept(() -> display(menu, roles));
        // Done must stay the last button, because the selection handler treats the last index as
        // close.
        buttons.add(Component.translatable("gui.done"));
        actions.add(p::closeContainer);

        // Shared by dispatch and close, so only the first of any selections or closes on this form
        // takes effect.
        AtomicBoolean once = new AtomicBoolean();
        ServerGamePacketListenerImpl connection = p.connection;
        MinecraftServer server = p.level().getServer();
        Consumer<Runnable> dispatch = action -> {
            if (!once.compareAndSet(false, true)) return;
            // The action is posted to the server thread, whichever thread the transport calls back
            // on.
            server.execute(() -> {
                // Drops the action if the player was replaced, reconnected or switched menus, or
                // the menu is no longer valid.
                if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection
                        || p.containerMenu != menu || !menu.stillValid(p)) return;
                // A changed token means the view changed after the form was built, so the index
                // may now point at a different button; a fresh form is shown instead.
                if (menu.token() != token) {
                    display(menu, roles);
                    return;
                }
                action.run();
            });
        };
        Runnable close = () -> {
            if (!once.compareAndSet(false, true)) return;
            // Only close the menu this form was opened for.
            server.execute(() -> {
                if (server.getPlayerList().getPlayer(p.getUUID()) == p
                        && p.connection == connection && p.containerMenu == menu) p.closeContainer();
            });
        };
        boolean sent;
        try {
            // The provider's result tells whether the form was delivered. Both false and a
            // RuntimeException count as not delivered.
            sent = provider.test(p, new View(GuildService.text("title"), body, buttons, index -> {
                // The close button is always last and never depends on the token.
                if (index == actions.size() - 1) close.run();
                else if (index >= 0 && index < actions.size()) dispatch.accept(actions.get(index));
            }, close));
        } catch (RuntimeException unavailable) {
            sent = false;
        }
        // Closes the menu that no form represents, so the player is not left inside an invisible
        // container.
        if (!sent && p.containerMenu == menu) {
            p.closeContainer();
            p.sendSystemMessage(GuildService.text("bridge_pending"));
        }
    }

    /**
     * Skips actions missing from the mask, so labels and actions stay index-aligned. The encoded
     * id is fixed at build time: token 40000 and id 4 give 640004, which clickMenuButton rejects
     * once the token changes.
     */
    private static void button(
            GuildMenu menu, List<Component> labels, List<Runnable> actions, int id, String key, boolean roles) {
        if (!menu.allows(id)) return;
        int encoded = menu.encoded(id);
        labels.add(GuildService.text(key));
        actions.add(() -> {
            if (menu.owner().containerMenu == menu && menu.stillValid(menu.owner())) {
                menu.clickMenuButton(menu.owner(), encoded);
                display(menu, roles);
            }
        });
    }

    /**
     * Static helpers only; never instantiated.
     */
    private GuildForms() {
    }
}
