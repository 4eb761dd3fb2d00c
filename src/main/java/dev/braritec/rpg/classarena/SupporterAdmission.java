/*
 * Runs an optional supporter-priority admission queue for a full server. start builds the queue
 * only when the official mode is off and the private pilot is on. join then either admits a player
 * or parks them where they stand as waiting, tick holds waiting players in place and refreshes
 * their queue notice, and disconnect gives a freed slot to the next connected waiter. All state is
 * static and tied to the server passed to start, so the other calls only take effect after start;
 * stop restores staged players and clears everything.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.official.OfficialAdmissionQueue;
import dev.braritec.rpg.official.OfficialAdmissionStaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class SupporterAdmission {
	/**
	 * Snapshot taken when a player starts waiting: tick uses the position and rotation to hold
	 * them still, and disconnect compares the stored player object with the one now online.
	 */
	private record Waiting(ServerPlayer player, Vec3 position, float yaw, float pitch) {
	}

	private static MinecraftServer server;
	private static OfficialAdmissionQueue queue;
	/**
	 * A UUID is a key here only while that player is queued and not admitted, and tick freezes
	 * every player it holds.
	 */
	private static final Map<UUID, Waiting> waiting = new HashMap<>();
	/**
	 * Set first by stop so tick and the promotion loop in disconnect do nothing during shutdown.
	 */
	private static boolean stopping;
	/**
	 * Last notice text sent to each waiter, so the periodic refresh stays silent while nothing has
	 * changed.
	 */
	private static final Map<UUID, String> lastNotice = new HashMap<>();

	private SupporterAdmission() {
	}

	public static void start(MinecraftServer value) {
		server = value;
		queue = null;
		waiting.clear();
		lastNotice.clear();
		stopping = false;
		// The queue exists only when the official flag is off, the private pilot flag is on and
		// the host policy allows it; otherwise queue stays null and the other methods fall
		// through. Waiting slots default to 24 and are clamped to 0..1000.
		if (!Boolean.getBoolean("braritec.official.enabled")
				&& Boolean.getBoolean("braritec.official.lobby.privatePilot")
				&& ArenaHostPolicy.privateHostAllowed(value))
			queue = new OfficialAdmissionQueue(
					value.getPlayerList().getMaxPlayers(),
					Math.clamp(Integer.getInteger("braritec.supporter.waitingSlots", 24), 0, 1000),
					SupporterService::priority,
					() -> System.nanoTime() / 1_000_000L);
	}

	/**
	 * Lets a vanilla server-full rejection be overridden only for the started server, with a live
	 * queue, not while stopping, and while the online count is below active plus waiting capacity;
	 * if those are 20 and 24, logins pass until 44 are online.
	 */
	public static boolean transportSpace(MinecraftServer value, Component rejection) {
		return server == value && queue != null && !stopping && rejection != null
				&& rejection.getContents() instanceof TranslatableContents t
				&& t.getKey().equals("multiplayer.disconnect.server_full")
				&& value.getPlayerList().getPlayerCount() < queue.activeCapacity() + queue.waitingCapacity();
	}

	public static boolean waiting(ServerPlayer p) {
		return p != null && waiting.containsKey(p.getUUID());
	}

	/**
	 * Returns true when the player should enter normally: with no queue or another server, or on
	 * an ACTIVE decision. A full queue disconnects the player. Any other decision records a
	 * snapshot, stages the player and sends the first notice, and putIfAbsent keeps the first
	 * snapshot if join repeats.
	 */
	public static boolean join(ServerPlayer p) {
		if (queue == null || p.level().getServer() != server)
			return true;
		OfficialAdmissionQueue.Decision result = queue.join(p.getUUID());
		if (result == OfficialAdmissionQueue.Decision.REJECTED_QUEUE_FULL) {
			p.connection.disconnect(Component.literal("Servidor y cola llenos. Vuelve a intentarlo más tarde."));
			return false;
		}
		if (result == OfficialAdmissionQueue.Decision.ACTIVE)
			return true;
		waiting.putIfAbsent(p.getUUID(), new Waiting(p, p.position(), p.getYRot(), p.getXRot()));
		OfficialAdmissionStaging.begin(p);
		notice(p);
		return false;
	}

	public static void disconnect(ServerPlayer p) {
		if (queue == null)
			return;
		waiting.remove(p.getUUID());
		lastNotice.remove(p.getUUID());
		OfficialAdmissionStaging.restore(p);
		// Promote the next waiting player; skip any who are no longer connected.
		for (Optional<UUID> next = queue.leave(p.getUUID()); next.isPresent() && !stopping; next = queue
				.leave(next.get())) {
			UUID id = next.get();
			Waiting w = waiting.remove(id);
			ServerPlayer promoted = server.getPlayerList().getPlayer(id);
			// A promoted UUID is skipped when it has no snapshot, when the online player is not
			// the object that queued, or when its connection no longer accepts messages; the loop
			// then releases that UUID from the queue as well and asks for the next.
			if (w == null || promoted != w.player() || !promoted.connection.isAcceptingMessages())
				continue;
			OfficialAdmissionStaging.restore(promoted);
			// Only one player is promoted per disconnect; the return ends the loop after the first
			// successful hand-off to ClassArena.join.
			ClassArena.join(promoted);
			promoted.sendSystemMessage(Component.literal("¡Entraste! Se liberó una plaza en el servidor."));
			return;
		}
	}

	public static void tick(MinecraftServer value) {
		if (server != value || queue == null || stopping)
			return;
		// Iterates over a copy so changes to waiting during the loop cannot break iteration.
		for (Waiting w : List.copyOf(waiting.values())) {
			ServerPlayer p = w.player();
			p.teleportTo(w.position().x, w.position().y, w.position().z);
			p.setYRot(w.yaw());
			p.setXRot(w.pitch());
			p.setDeltaMovement(Vec3.ZERO);
			// The notice is re-sent at most every 40th server tick, and notice itself suppresses
			// unchanged text.
			if (value.getTickCount() % 40 == 0)
				notice(p);
		}
	}

	/**
	 * Builds a "position/count · rank" line and sends it with the queue rule only when it differs
	 * from the last text stored for this player.
	 */
	private static void notice(ServerPlayer p) {
		String message = "Servidor lleno · cola " + queue.position(p.getUUID()) + "/" + queue.waitingCount()
				+ " · " + SupporterService.queueLabel(p.getUUID());
		String old = lastNotice.put(p.getUUID(), message);
		if (!message.equals(old))
			p.sendSystemMessage(Component.literal(message + "\n").append(SupporterService.queueRule()));
	}

	public static void stop() {
		stopping = true;
		// Staged waiters are restored before the maps are cleared, since afterwards nothing would
		// still reference them.
		for (Waiting w : waiting.values())
			OfficialAdmissionStaging.restore(w.player());
		waiting.clear();
		lastNotice.clear();
		if (queue != null)
			queue.clear();
		queue = null;
		server = null;
	}
}
