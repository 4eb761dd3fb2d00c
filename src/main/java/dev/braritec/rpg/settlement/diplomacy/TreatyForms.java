/*
 * Shows the treaty menu as a server-driven form to players whose client is served by an installed
 * bridge, instead of as a container screen. A TreatyMenu is attached directly as the player's open
 * container. display then rebuilds a View from the menu's five text slots and its visible, allowed
 * actions, and hands that View to the bridge. Each form answers once: the choice runs on the
 * server thread after checking that the player, connection, open menu and view token are
 * unchanged, goes through formAction, and the form is drawn again. If the bridge refuses or
 * throws, the menu is closed and an unavailable message is shown.
 */
package dev.braritec.rpg.settlement.diplomacy;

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

public final class TreatyForms {
	/**
	 * Snapshot handed to the bridge: select receives an index into buttons, and close runs when
	 * the form is dismissed. Copying the buttons makes the list immutable and rejects null labels.
	 */
	public record View(Component title, Component content, List<Component> buttons, IntConsumer select, Runnable close) {
		public View { buttons = List.copyOf(buttons); }
	}

	private static BiPredicate<ServerPlayer, View> provider;

	public static void install(BiPredicate<ServerPlayer, View> bridge) { provider = Objects.requireNonNull(bridge); }

	public static void open(ServerPlayer p, String town) {
		if (provider == null) { p.sendOverlayMessage(DiplomacyService.text("form_unavailable")); return; }
		// Opens only from the plain inventory with nothing on the cursor, so no other container or
		// held stack is displaced.
		if (!DiplomacyService.context(p) || p.containerMenu != p.inventoryMenu || !p.inventoryMenu.getCarried().isEmpty()) return;
		TreatyMenu menu = new TreatyMenu(p.inventoryMenu.containerId, p.getInventory(), p, town);
		if (!menu.stillValid(p)) { menu.removed(p); return; }
		menu.formOnly();
		// Assigned directly rather than through openMenu, and formOnly makes clickMenuButton
		// refuse any press that does not come through formAction.
		p.containerMenu = menu;
		display(menu);
	}

	private static void display(TreatyMenu menu) {
		ServerPlayer p = menu.owner();
		if (p.containerMenu != menu || !menu.stillValid(p)) return;
		menu.refreshView();
		MutableComponent body = Component.empty();
		if (menu.value(0) != 1) body.append(DiplomacyService.text("recovery"));
		else for (int slot = 0; slot < 5; slot++) body.append(menu.getSlot(slot).getItem().getHoverName()).append("\n\n");
		List<Component> labels = new ArrayList<>();
		List<Integer> actions = new ArrayList<>();
		// Every menu action except closing, which the form offers as its own button
		for (int action : List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14)) if (menu.visible(action) && menu.allows(action)) {
			labels.add(DiplomacyService.text("action." + action));
			actions.add(menu.encoded(action));
		}
		// The refresh index equals actions.size(), so choosing it runs no action and only redraws,
		// and done always comes last.
		int refresh = labels.size();
		labels.add(DiplomacyService.text("refresh"));
		int done = labels.size();
		labels.add(Component.translatable("gui.done"));
		AtomicBoolean once = new AtomicBoolean();
		int token = menu.token();
		MinecraftServer server = p.level().getServer();
		ServerGamePacketListenerImpl connection = p.connection;
		// Shares the once flag with select, so the first response from a form wins and any later
		// one is ignored. The close waits for the server thread and skips a player who has
		// reconnected or moved to another menu.
		Runnable close = () -> { if (once.compareAndSet(false, true)) server.execute(() -> { if (server.getPlayerList().getPlayer(p.getUUID()) == p && p.connection == connection && p.containerMenu == menu) p.closeContainer(); }); };
		boolean sent;
		try {
			sent = provider.test(p, new View(DiplomacyService.text("title"), body, labels, index -> {
				if (index == done) { close.run(); return; }
				if (index < 0 || index > refresh || !once.compareAndSet(false, true)) return;
				server.execute(() -> {
					if (server.getPlayerList().getPlayer(p.getUUID()) != p || p.connection != connection) return;
					if (p.containerMenu != menu) { if (p.containerMenu == p.inventoryMenu) p.sendOverlayMessage(DiplomacyService.text("expired")); return; }
					if (!menu.stillValid(p)) { p.closeContainer(); p.sendOverlayMessage(DiplomacyService.text("expired")); return; }
					// The token captured when this form was built must still match, so a choice
					// made on an outdated view is dropped but the form is still redrawn.
					if (menu.token() == token && index < actions.size()) menu.formAction(actions.get(index));
					if (p.containerMenu == menu) display(menu);
				});
			}, close));
		} catch (RuntimeException | LinkageError unavailable) {
			sent = false;
		}
		if (!sent && p.containerMenu == menu) {
			p.closeContainer();
			p.sendOverlayMessage(DiplomacyService.text("form_unavailable"));
		}
	}

	private TreatyForms() {}
}
