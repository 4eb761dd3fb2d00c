/*
 * Keeps at most one pending view per player UUID, each one a snapshot taken when open is called.
 * The later callback passes the view to consume, which removes it and reports whether it still
 * applies; close, expire and clear drop views without reporting anything.
 */
package dev.braritec.rpg.tutorial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;

/// Tracks the open help form view of each player; opening and consuming a
/// view must happen on the server thread.
public final class HelpFormViews {
	/**
	 * READY means the view is live and unchanged, CHANGED that it is live but the dimension or
	 * tutorial state moved, EXPIRED that it is no longer live, and STALE that a newer view
	 * replaced it.
	 */
	public enum Result { READY, STALE, EXPIRED, CHANGED }

	public record View(MinecraftServer server, ServerPlayer player, ServerGamePacketListenerImpl connection,
			ResourceKey<Level> dimension, TutorialService.ViewState state, long expires) {}

	private final Map<UUID, View> views = new HashMap<>();
	private final Predicate<ServerPlayer> eligible;
	private final int lifetime;

	/**
	 * The default of 1200 ticks is one minute at 20 ticks per second, which is also the largest
	 * lifetime allowed.
	 */
	public HelpFormViews(Predicate<ServerPlayer> eligible) { this(eligible, 20 * 60); }

	public HelpFormViews(Predicate<ServerPlayer> eligible, int lifetimeTicks) {
		this.eligible = Objects.requireNonNull(eligible);
		if (lifetimeTicks < 20 || lifetimeTicks > 20 * 60)
			throw new IllegalArgumentException("Help view lifetime");
		this.lifetime = lifetimeTicks;
	}

	private boolean live(View v) {
		var p = v.player();
		// A view stays live only while the same player object is eligible and in the player list,
		// is on the connection captured at open, and the expiry tick has not passed.
		return eligible.test(p) && !p.isRemoved() && p.connection == v.connection() &&
				p.connection.isAcceptingMessages() &&
				v.server().getPlayerList().getPlayer(p.getUUID()) == p &&
				v.server().getTickCount() <= v.expires();
	}

	private boolean same(View v) {
		return v.player().level().dimension().equals(v.dimension()) &&
				TutorialService.viewState(v.player()).equals(v.state());
	}

	public Optional<View> open(ServerPlayer p) {
		var server = p.level().getServer();
		if (!server.isSameThread()) throw new IllegalStateException("Help view requires server thread");
		// Once 128 views are stored, new players are refused, but a player who already has a view
		// can still replace it.
		if (!eligible.test(p) || p.connection == null || views.size() >= 128 && !views.containsKey(p.getUUID()))
			return Optional.empty();
		var v = new View(server, p, p.connection, p.level().dimension(), TutorialService.viewState(p),
				(long) server.getTickCount() + lifetime);
		if (!live(v)) return Optional.empty();
		// Putting a new view makes any earlier view of this player STALE.
		views.put(p.getUUID(), v);
		return Optional.of(v);
	}

	public Result consume(View v) {
		if (!v.server().isSameThread()) throw new IllegalStateException("Help callback requires server thread");
		var current = views.get(v.player().getUUID());
		if (current != v) return current == null && !live(v) ? Result.EXPIRED : Result.STALE;
		// The entry is removed before the liveness check, so each view is consumed at most once.
		views.remove(v.player().getUUID());
		if (!live(v)) return Result.EXPIRED;
		return same(v) ? Result.READY : Result.CHANGED;
	}

	/**
	 * The identity check stops an older view, or an older player object with the same UUID, from
	 * removing a newer entry.
	 */
	public void close(View v) { if (views.get(v.player().getUUID()) == v) views.remove(v.player().getUUID()); }

	public void close(ServerPlayer p) {
		var v = views.get(p.getUUID());
		if (v != null && v.player() == p) views.remove(p.getUUID());
	}

	public void expire(MinecraftServer server) {
		views.entrySet().removeIf(e -> e.getValue().server() == server && !live(e.getValue()));
	}

	public void clear(MinecraftServer server) {
		views.entrySet().removeIf(e -> e.getValue().server() == server);
	}
}
