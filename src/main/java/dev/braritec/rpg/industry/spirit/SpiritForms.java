/*
 * Shows the spirit menu as a server-driven form, through an adapter installed at runtime. open
 * swaps a form-only SpiritMenu in as the player's container. display flattens that menu's six text
 * lines and allowed actions into a View and hands it to the adapter. Each answer is acted on at
 * most once, on the server thread. After an action the menu is displayed again as a fresh form, so
 * the menu stays the single holder of state.
 */
package dev.braritec.rpg.industry.spirit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class SpiritForms {
	public record View(Component title, Component content,
			List<Component> buttons, IntConsumer select, Runnable close) {
		/**
		 * The buttons list is copied, so later changes to the caller's list do not alter a view
		 * already sent.
		 */
		public View {buttons = List.copyOf(buttons);}
	}

	private static BiPredicate<ServerPlayer, View> provider;

	public static void install(BiPredicate<ServerPlayer, View> adapter) {
		SpiritForms.provider = Objects.requireNonNull(adapter);
	}
	public static void open(ServerPlayer p, GlobalPos at) {
		if (provider == null) {
			p.sendOverlayMessage(SpiritRuntime.text("form_unavailable"));
			return;
		}
		// Opening only from the plain inventory with an empty cursor avoids displacing another
		// open menu or a carried stack.
		if (p.containerMenu != p.inventoryMenu
				|| !p.inventoryMenu.getCarried().isEmpty()) return;
		SpiritMenu menu = new SpiritMenu(p.inventoryMenu.containerId,
				p.getInventory(), at);
		if (!menu.stillValid(p)) return;
		menu.formOnly();
		p.containerMenu = menu;
		display(menu);
	}
	private static void display(SpiritMenu menu) {
		ServerPlayer p = menu.owner();
		if (p.containerMenu != menu || !menu.stillValid(p)) return;
		menu.refresh();
		MutableComponent body = Component.empty();
		for (int n = 0; n < 6; n++) {
			Component line = menu.getSlot(n).getItem().getHoverName();
			if (!line.getString().isBlank())
				body.append(line).append("\n\n");
		}
		ArrayList<Component> labels = new ArrayList<>();
		ArrayList<Integer> actions = new ArrayList<>();
		// Labels use the entry keys at a portal and the run keys inside, chosen by data slot 5.
		// Each label's encoded value is stored at the same index in actions.
		for (int action : List.of(0, 1, 2, 3, 4, 5, 6, 7, 8))
			if (menu.allows(action)) {
				labels.add(SpiritRuntime.text("action."
						+ (menu.value(5) == 0 ? "entry." : "run.") + action));
				actions.add(menu.encoded(action));
			}
		// The close button always comes last, at index done, one past the last action.
		int done = labels.size();
		labels.add(SpiritRuntime.text("close_only"));
		// a form answers at most once; later answers are ignored
		AtomicBoolean once = new AtomicBoolean();
		MinecraftServer server = p.level().getServer();
		ServerGamePacketListenerImpl connection = p.connection;
		int token = menu.token();
		// Closing is deferred to the server thread and applies only if the same player object,
		// connection and menu are still current, so a late answer cannot close a menu opened
		// afterwards.
		Runnable close = () -> {
			if (once.compareAndSet(false, true))
				server.execute(() -> {
					if (server.getPlayerList().getPlayer(p.getUUID()) == p
							&& p.connection == connection
							&& p.containerMenu == menu) p.closeContainer();
				});
		};
		boolean sent;
		try {
			sent = provider.test(p, new View(SpiritRuntime.text("title"), body,
					labels, index -> {
						if (index == done) {
							close.run();
							return;
						}
						// Out-of-range indexes are ignored without consuming the form's one
						// answer.
						if (index < 0 || index >= actions.size()
								|| !once.compareAndSet(false, true)) return;
						server.execute(() -> {
							if (server.getPlayerList().getPlayer(p.getUUID())
									!= p || p.connection != connection
									|| p.containerMenu != menu) return;
							if (!menu.stillValid(p)) {
								p.closeContainer();
								return;
							}
							// If a refresh changed the token since this form was built, the stale
							// action is dropped, but the form is still shown again with the
							// current choices.
							if (menu.token() == token)
								menu.formAction(actions.get(index));
							if (p.containerMenu == menu) display(menu);
						});
					}, close));
		} catch (RuntimeException | LinkageError unavailable) {
			sent = false;
		}
		if (!sent && p.containerMenu == menu) {
			p.closeContainer();
			p.sendOverlayMessage(
					SpiritRuntime.text("form_unavailable"));
		}
	}

	private SpiritForms() {}
}
