/*
 * Shows a drake menu as a button form through an adapter installed from outside, instead of a
 * container screen. open checks that the player is viewing the nest position or the drake, holds
 * no other menu and carries nothing. It then installs a form-only DrakeMenu as the player's
 * container and calls display. display rebuilds the form after each accepted action, and a
 * response is honoured only while the same player, connection and menu are still current.
 */
package dev.braritec.rpg.industry.drake;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DrakeForms {
  public record View(Component title, Component content, List<Component> buttons,
      IntConsumer select, Runnable close) {
    public View {
      buttons = List.copyOf(buttons);
    }
  }

  private static BiPredicate<ServerPlayer, View> provider;

  public static void install(BiPredicate<ServerPlayer, View> adapter) {
    provider = Objects.requireNonNull(adapter);
  }

  public static void open(final ServerPlayer p, final GlobalPos at,
      final UUID body) {
    if (provider == null) {
      p.sendOverlayMessage(DrakeService.text("form_unavailable"));
      return;
    }
    // With no body, the nest position must be in the player's current dimension. With a body, the
    // entity must be a ChorusDrake found in the player's level. Both cases also need
    // DrakeService.viewing.
    final boolean bound = body == null ? at.dimension() == p.level().dimension()
        && DrakeService.viewing(p, at.pos())
        : p.level().getEntity(body) instanceof ChorusDrake d
            && DrakeService.viewing(p, d);
    if (!bound || p.containerMenu != p.inventoryMenu
        || !p.inventoryMenu.getCarried().isEmpty()) return;
    final DrakeMenu menu = new DrakeMenu(p.inventoryMenu.containerId,
        p.getInventory(), at, body);
    if (!menu.stillValid(p)) return;
    menu.formOnly();
    p.containerMenu = menu;
    display(menu);
  }

  private static void display(final DrakeMenu menu) {
    final ServerPlayer p = menu.owner();
    if (p.containerMenu != menu || !menu.stillValid(p)) return;
    menu.refresh();
    final MutableComponent body = Component.empty();
    for (int n = 0; n < 6; n++) {
      final Component line = menu.getSlot(n).getItem().getHoverName();
      if (!line.getString().isBlank()) body.append(line).append("\n\n");
    }
    final List<Component> labels = new ArrayList<>();
    final List<Integer> actions = new ArrayList<>();
    // Buttons map to actions by position. If only actions 0 and 3 are allowed, labels become
    // action 0, action 3 and Done, done is 2, and index 1 runs encoded(3).
    for (final int action : List.of(0, 1, 2, 3, 5)) {
      if (menu.allows(action)) {
        labels.add(DrakeService.text("action." + action));
        actions.add(menu.encoded(action));
      }
    }
    final int done = labels.size();
    labels.add(Component.translatable("gui.done"));
    // Shared by close and selection so that each displayed form handles at most one response.
    final AtomicBoolean once = new AtomicBoolean();
    final MinecraftServer server = p.level().getServer();
    final var connection = p.connection;
    final int token = menu.token();
    final Runnable close = () -> {
      if (once.compareAndSet(false, true)) server.execute(() -> {
        if (server.getPlayerList().getPlayer(p.getUUID()) == p
            && p.connection == connection && p.containerMenu == menu) {
          p.closeContainer();
        }
      });
    };
    boolean sent;
    try {
      sent = provider.test(p, new View(DrakeService.text("title"), body, labels,
          index -> {
            if (index == done) {
              close.run();
              return;
            }
            if (index < 0 || index >= actions.size()
                || !once.compareAndSet(false, true)) return;
            // The work is queued on the server thread, which rechecks that the player, connection
            // and menu have not changed in the meantime.
            server.execute(() -> {
              if (server.getPlayerList().getPlayer(p.getUUID()) != p
                  || p.connection != connection || p.containerMenu != menu) return;
              if (!menu.stillValid(p)) {
                p.closeContainer();
                return;
              }
              // The action is applied only if the menu token still matches the one read when this
              // form was built. Either way, the form is shown again while the menu stays open.
              if (menu.token() == token) menu.formAction(actions.get(index));
              if (p.containerMenu == menu) display(menu);
            });
          }, close));
    } catch (final RuntimeException | LinkageError unavailable) {
      sent = false;
    }
    // A provider that returns false or throws leaves the player with no form, so the menu is
    // closed and the player is told.
    if (!sent && p.containerMenu == menu) {
      p.closeContainer();
      p.sendOverlayMessage(DrakeService.text("form_unavailable"));
    }
  }

  private DrakeForms() {}
}
