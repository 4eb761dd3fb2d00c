/*
 * Holds at most one pending weather form per player and passes it to a transport supplied through
 * install. open returns false only for players FunctionMenus does not bridge, so the caller can
 * use another path. Otherwise it closes the current container, stores a session that lasts 600
 * game ticks and hands it to the transport. confirm starts the effect only while valid still holds
 * and the session is still the player's current one.
 */
package dev.braritec.rpg.industry.weather;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class WeatherForms {
	/**
	 * id is random for each opening. until is the game time from which valid rejects the session.
	 */
	public record Session(
			UUID id,
			ServerPlayer player,
			ServerLevel level,
			WeatherStation station,
			WeatherConfig config,
			long until
	) {
	}

	/**
	 * A newer open replaces an older session, so the older one fails the identity check in valid.
	 */
	private static final Map<ServerPlayer, Session> VIEWS = new WeakHashMap<>();
	private static BiConsumer<ServerPlayer, Session> provider;

	public static void install(BiConsumer<ServerPlayer, Session> transport) {
		provider = Objects.requireNonNull(transport);
	}

	public static boolean open(ServerPlayer player, WeatherStation station, WeatherConfig config) {
		if (!FunctionMenus.bridged(player)) return false;
		if (provider == null) {
			player.sendOverlayMessage(WeatherService.text("form_unavailable"));
			return true;
		}
		// valid requires the player's inventory menu to be open, so any open container must be
		// shut first.
		player.closeContainer();
		Session session = new Session(
				UUID.randomUUID(), player, player.level(), station, config, player.level().getGameTime() + 600);
		VIEWS.put(player, session);
		try {
			provider.accept(player, session);
		} catch (RuntimeException | LinkageError unavailable) {
			close(session);
			player.sendOverlayMessage(WeatherService.text("form_unavailable"));
		}
		return true;
	}

	public static boolean valid(Session session) {
		return session != null && VIEWS.get(session.player()) == session
				&& session.player().level() == session.level()
				&& session.player().containerMenu == session.player().inventoryMenu
				&& session.level().getGameTime() < session.until()
				&& WeatherService.valid(session.player(), session.station(), session.config());
	}

	public static boolean confirm(Session session, String mode) {
		if (!valid(session) || !WeatherService.mode(mode)) return false;
		// The session is removed before begin, so confirming the same session again fails valid
		// and each session is used only once.
		close(session);
		return WeatherService.begin(session.player(), session.station(), session.config(), mode);
	}

	public static void close(Session session) {
		// The two-argument remove deletes the entry only while it still maps to this session, so a
		// stale session cannot evict a newer one.
		if (session != null) VIEWS.remove(session.player(), session);
	}

	public static void disconnect(ServerPlayer player) {
		VIEWS.remove(player);
	}

	public static void clear(MinecraftServer server) {
		VIEWS.keySet().removeIf(player -> player.level().getServer() == server);
	}

	private WeatherForms() {
	}
}
