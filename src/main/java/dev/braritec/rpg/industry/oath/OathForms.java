/*
 * Holds at most one covenant form session per player and hands each new session to an installed
 * transport. A session stays valid only while it is still the player's latest, the player is in
 * the same level with no container open, fewer than 600 ticks have passed, and OathService still
 * accepts the altar and config. confirm uses the session up before learning or beginning a vow.
 */
package dev.braritec.rpg.industry.oath;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Tracks the latest client-side covenant form session of each player. */
public final class OathForms {
	public record Session(UUID id, ServerPlayer player, ServerLevel level,
			OathAltar altar, OathConfig config, long until) {}

	private static final Map<ServerPlayer, Session> VIEWS = new WeakHashMap<>();
	/**
	 * Stays null until install, and open then only reports that the form is unavailable.
	 */
	private static BiConsumer<ServerPlayer, Session> provider;

	private OathForms() {}

	public static void install(BiConsumer<ServerPlayer, Session> transport) {
		provider = Objects.requireNonNull(transport);
	}

	public static boolean open(ServerPlayer p, OathAltar at, OathConfig config) {
		// false is returned only for a player who is not bridged; every other outcome returns
		// true, including a failed delivery.
		if (!FunctionMenus.bridged(p)) return false;
		if (provider == null) { p.sendOverlayMessage(OathService.text("form_unavailable")); return true; }
		// The container is closed first because valid requires containerMenu to be the inventory
		// menu.
		p.closeContainer();
		Session session = new Session(UUID.randomUUID(), p, p.level(), at, config,
				p.level().getGameTime() + 600L);
		// put replaces any earlier session, so the identity check in valid rejects the older one
		// from then on.
		VIEWS.put(p, session);
		try {
			provider.accept(p, session);
		} catch (RuntimeException | LinkageError unavailable) {
			close(session);
			p.sendOverlayMessage(OathService.text("form_unavailable"));
		}
		return true;
	}

	public static boolean valid(Session q) {
		return q != null && VIEWS.get(q.player()) == q && q.player().level() == q.level()
				&& q.player().containerMenu == q.player().inventoryMenu
				&& q.level().getGameTime() < q.until()
				&& OathService.valid(q.player(), q.altar(), q.config());
	}

	public static boolean confirm(Session q, String vow, boolean learn) {
		if (!valid(q) || !OathService.vow(vow)) return false;
		// The session is removed before acting, so a repeated confirm with the same session fails
		// valid and a vow runs once per session.
		close(q);
		return learn ? OathService.learn(q.player(), q.altar(), q.config(), vow)
				: OathService.begin(q.player(), q.altar(), q.config(), vow);
	}

	/**
	 * The two-argument remove only deletes the entry while it still maps to this session, so
	 * closing a stale session keeps a newer one.
	 */
	public static void close(Session q) { if (q != null) VIEWS.remove(q.player(), q); }

	public static void disconnect(ServerPlayer p) { VIEWS.remove(p); }

	public static void clear(MinecraftServer s) {
		VIEWS.keySet().removeIf(p -> p.level().getServer() == s);
	}
}
