/*
 * Tracks one pending device form per player, so a form reply is applied only while the player, the
 * device and its contents are still what they were when the form opened. open snapshots the
 * device's nine slots, node settings and work strings into a View stored under the player's UUID,
 * with an expiry tick. consume later takes that View out exactly once and reports whether it is
 * still current, timed out or invalid, or whether the device changed since. The map is shared by
 * every caller and is only touched on the server thread, which open and consume enforce. expire
 * and clear prune views per server.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class DeviceFormViews {
	/**
	 * READY means the reply may be applied; STALE means the view was replaced or already consumed;
	 * EXPIRED means the context checks failed; CHANGED means the device differs from the snapshot.
	 */
	public enum Result { READY, STALE, EXPIRED, CHANGED }
	public record View(MinecraftServer server, ServerPlayer player, ElectricBlockEntity device, UUID binding,
			long expires, List<ItemStack> items, List<Long> settings, List<String> work) {}
	/**
	 * Keyed by player UUID, so opening a new view for a player replaces the older one and makes it
	 * STALE.
	 */
	private final Map<UUID, View> views = new HashMap<>();
	private final Predicate<ServerPlayer> eligible;
	private final int ticks;

	public DeviceFormViews(Predicate<ServerPlayer> eligible) {
		this(eligible, 1200);
	}

	public DeviceFormViews(Predicate<ServerPlayer> eligible, int ticks) {
		this.eligible = Objects.requireNonNull(eligible);
		// Lifetime is in game ticks and must be 20 to 1200; the one-argument constructor uses the
		// maximum.
		if (ticks < 20 || ticks > 1200) throw new IllegalArgumentException("Device view lifetime");
		this.ticks = ticks;
	}

	/**
	 * Every check must hold. The player must still be the one online under that UUID, with no
	 * container open and in the device's level. The block entity must still sit at its position in
	 * a loaded chunk and carry the bound electric id. The game time must not pass expires. With
	 * 1200 ticks and an open at tick 1000, the view still passes at tick 2200 and fails at 2201.
	 */
	private boolean context(View view) {
		ServerPlayer p = view.player();
		ElectricBlockEntity be = view.device();
		return eligible.test(p) && !p.isRemoved() && p.connection != null
				&& p.connection.isAcceptingMessages()
				&& view.server().getPlayerList().getPlayer(p.getUUID()) == p
				&& p.containerMenu == p.inventoryMenu && be.getLevel() == p.level()
				&& !be.isRemoved() && p.level().getGameTime() <= view.expires()
				&& p.level().hasChunkAt(be.getBlockPos())
				&& p.level().getBlockEntity(be.getBlockPos()) == be
				&& be.electricId().equals(view.binding()) && be.stillValid(p)
				&& !AccountRuntime.blocked(p) && ArtifactRuntime.context(p)
				&& !EconomyJournal.locked(p);
	}

	private static List<Long> settings(ElectricBlockEntity be) {
		ElectricNode n = be.node();
		// A missing node yields an empty list, so a node that appears or vanishes after open makes
		// the comparison fail.
		return n == null ? List.of() : List.of(n.number("disabled"), (long) n.priority(),
				n.number("readout"), n.number("control_mode"), n.number("control_delay"),
				n.number("control_memory"), n.number("sensor_mode"));
	}

	private static List<String> work(ElectricBlockEntity be) {
		ElectricNode node = be.node();
		return node == null ? List.of() : List.of(node.string("mill_batch"), node.string("mill_recipe"));
	}

	private static boolean unchanged(View view) {
		ElectricBlockEntity be = view.device();
		if (!settings(be).equals(view.settings()) || !work(be).equals(view.work())) return false;
		// Compares all nine slots against the copies taken in open; count or component differences
		// count as a change.
		for (int i = 0; i < 9; i++) if (!ItemStack.matches(
				be.getItem(i), view.items().get(i))) return false;
		return true;
	}

	public Optional<View> open(ServerPlayer p, ElectricBlockEntity be) {
		if (!p.level().getServer().isSameThread()) throw new IllegalStateException(
				"Device views require the server thread");
		// At most 128 views are held at once, but a player who already has one may always replace
		// it.
		if (views.size() >= 128 && !views.containsKey(p.getUUID())) return Optional.empty();
		ArrayList<ItemStack> items = new ArrayList<>();
		// Copies are needed so later changes to the live stacks cannot alter the snapshot.
		for (int i = 0; i < 9; i++) items.add(be.getItem(i).copy());
		View view = new View(p.level().getServer(), p, be, be.electricId(),
				p.level().getGameTime() + ticks, List.copyOf(items),
				settings(be), work(be));
		// A failed check also drops any earlier view this player held.
		if (!context(view)) { closed(p); return Optional.empty(); }
		views.put(p.getUUID(), view); return Optional.of(view);
	}

	public Result consume(View view) {
		if (!view.server().isSameThread()) throw new IllegalStateException(
				"Device callbacks require the server thread");
		// Identity, not equality, decides staleness, so only the most recently opened view can be
		// consumed.
		if (views.get(view.player().getUUID()) != view) return Result.STALE;
		// Removed before the checks, so each view is consumed at most once whatever the result.
		views.remove(view.player().getUUID());
		if (!context(view)) return Result.EXPIRED;
		return unchanged(view) ? Result.READY : Result.CHANGED;
	}

	public void closed(View view) {
		if (views.get(view.player().getUUID()) == view) views.remove(view.player().getUUID());
	}

	public void closed(ServerPlayer player) {
		View view = views.get(player.getUUID());
		if (view != null && view.player() == player) views.remove(player.getUUID());
	}

	public boolean viewing(ElectricBlockEntity be) {
		// Scans every held view; a view that fails its checks does not count even if it has not
		// been pruned yet.
		return views.values().stream().anyMatch(view -> view.device() == be && context(view));
	}

	public boolean viewing(ServerPlayer player, ElectricBlockEntity be) {
		View view = views.get(player.getUUID());
		return view != null && view.player() == player && view.device() == be && context(view);
	}

	public void expire(MinecraftServer server) {
		// Only views of the given server are considered, and of those only failing ones are
		// dropped.
		views.entrySet().removeIf(e -> e.getValue().server() == server && !context(e.getValue()));
	}

	public void clear(MinecraftServer server) {
		views.entrySet().removeIf(e -> e.getValue().server() == server);
	}
}
