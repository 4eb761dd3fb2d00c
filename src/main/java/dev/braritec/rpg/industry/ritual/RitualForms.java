/*
 * Tracks at most one pending ritual form per player and routes its confirmation to RitualService.
 * open stores a Session and hands it to the installed transport. confirm then checks that the
 * session is still current, unexpired and applicable, removes it, and runs the chosen action.
 * Sessions are held in a weak map keyed by player.
 */
package dev.braritec.rpg.industry.ritual;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class RitualForms {
	public record Session(UUID id, ServerPlayer player, ServerLevel level, RitualStation station, BlockPos clicked,
			RitualConfig config, long until) {
	}

	private static final Map<ServerPlayer, Session> VIEWS = new WeakHashMap<>();
	private static BiConsumer<ServerPlayer, Session> provider;

	public static void install(final BiConsumer<ServerPlayer, Session> transport) {
		provider = Objects.requireNonNull(transport);
	}

	public static boolean open(final ServerPlayer p, final RitualStation at, final BlockPos clicked,
			final RitualConfig c) {
		// Returning false tells the caller the form was not handled for this player.
		if (!FunctionMenus.bridged(p)) {
			return false;
		}
		if (provider == null) {
			p.sendOverlayMessage(RitualService.text("form_unavailable"));
			return true;
		}
		// The open container is closed first because valid requires the player's inventory menu to
		// be the open one; the session expires 600 game ticks later.
		p.closeContainer();
		final Session q = new Session(UUID.randomUUID(), p, p.level(), at, clicked.immutable(), c,
				p.level().getGameTime() + 600L);
		VIEWS.put(p, q);
		try {
			provider.accept(p, q);
		} catch (final RuntimeException | LinkageError failed) {
			close(q);
			p.sendOverlayMessage(RitualService.text("form_unavailable"));
		}
		return true;
	}

	public static boolean valid(final Session q) {
		return q != null && VIEWS.get(q.player) == q && q.player.level() == q.level
				&& q.player.containerMenu == q.player.inventoryMenu && q.level.getGameTime() < q.until
				&& RitualService.valid(q.player, q.station, q.clicked, q.config);
	}

	public static boolean confirm(final Session q, final int action) {
		if (!valid(q)) {
			return false;
		}
		// The session is removed before acting, so each one confirms at most once.
		close(q);
		if (action == 18) {
			return RitualService.join(q.player, q.station, q.clicked, q.config);
		}
		if (action == 19) {
			return RitualService.start(q.player, q.station, q.config);
		}
		if (action == 21) {
			RitualService.leave(q.player);
			return true;
		}
		return false;
	}

	public static void close(final Session q) {
		if (q != null) {
			// The two-argument remove leaves a newer session for the same player in place.
			VIEWS.remove(q.player, q);
		}
	}

	public static void disconnect(final ServerPlayer p) {
		VIEWS.remove(p);
	}

	public static void clear(final MinecraftServer s) {
		VIEWS.keySet().removeIf(p -> p.level().getServer() == s);
	}

	private RitualForms() {
	}
}
