/*
 * Runs a server-wide power simulation over owned blocks that the ledger binds into nodes. start
 * resets all shared static state, loads the settings and the ledger; until both succeed and the
 * config is enabled, the power methods return false, null or 0. Callers such as supplied,
 * requestReserve and action record a demand on a node and queue its position through observe. tick
 * then drains that queue, discovers each network at most once per 20-tick cycle, and hands it to
 * run. run allocates battery and generator output to the demands, then writes licenses, reserves,
 * counters and readouts back into the nodes. The methods share the server, ledger, config, queue,
 * serviced and acting fields, and assume a single server thread.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.building.community.CreationActivation;
import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.mill.MillConfig;
import dev.braritec.rpg.industry.mill.PressCatalog;
import dev.braritec.rpg.industry.mill.PressConfig;
import dev.braritec.rpg.industry.turret.TurretCommit;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;

public final class ElectricService {
	/**
	 * Queue key pairing a level with a position; record equality makes repeated requests for the
	 * same spot collapse into one entry.
	 */
	private record Point(ServerLevel level, BlockPos pos) {}

	private static MinecraftServer server;
	private static ElectricState ledger;
	private static ElectricConfig config = ElectricConfig.DEFAULT;
	/**
	 * True only after the settings file parsed, so a bad config pauses automation while the
	 * ledger-only methods keep working.
	 */
	private static boolean settingsValid;
	/**
	 * Insertion-ordered and duplicate-free, so tick serves the oldest request first; observe stops
	 * adding entries at 8192.
	 */
	private static final LinkedHashSet<Point> queue = new LinkedHashSet<>();
	/**
	 * Last cycle in which each position's network was run; tick and observe use it to run a
	 * network at most once per cycle.
	 */
	private static final Map<Point, Long> serviced = new HashMap<>();
	/**
	 * Ids of nodes currently inside action or mechanicalAction; a second call for the same node
	 * while its operation runs is refused.
	 */
	private static final Set<UUID> acting = new HashSet<>();

	/**
	 * Clears everything before loading, so a restart never keeps stale queue or lease data.
	 * Settings and ledger load independently: if the config fails, config stays DEFAULT and
	 * settingsValid stays false, while the ledger is still opened for binding and removal.
	 */
	public static void start(MinecraftServer value) {
		ElectricStatus.clear();
		server = value;
		ledger = null;
		queue.clear(); serviced.clear(); acting.clear();
		ElectricMigration.start(value);
		config = ElectricConfig.DEFAULT;
		settingsValid = false;
		try {
			Path current = Path.of("config/forest-redstone.json");
			Path legacy = Path.of("config/forest-electricity.json");
			// The legacy file is read only when the current file is missing and the legacy one
			// exists; otherwise the current path is loaded, even if absent.
			config = ElectricConfig.load(!Files.exists(current) && Files.exists(legacy) ? legacy : current);
			settingsValid = true;
		} catch (Exception invalid) {
			LoggerFactory.getLogger("ForestRedstone").error("Redstone settings unavailable; automation paused, original config preserved ({})", invalid.getClass().getSimpleName());
		}
		try {
			ledger = ElectricState.get(value);
		} catch (Exception invalid) {
			LoggerFactory.getLogger("ForestRedstone").error("Redstone authority unavailable; bound blocks retained until recovery ({})", invalid.getClass().getSimpleName());
		}
	}

	public static void stop() {
		// Mill and press settings are cleared only when a server was started, since they are keyed
		// by it.
		if (server != null) { MillConfig.clear(server); PressConfig.clear(server); }
		ElectricMigration.stop();
		ElectricStatus.clear();
		server = null; ledger = null; settingsValid = false;
		queue.clear(); serviced.clear(); acting.clear();
	}

	public static ElectricConfig config() { return config; }
	public static ElectricState ledger() { return ledger; }
	public static boolean operational() { return server != null && ledger != null && settingsValid && config.enabled(); }

	/**
	 * True when the consumer at pos sits in an uncapped network with at least one enabled, valid
	 * battery of the same owner. A capped network always counts as unconnected.
	 */
	public static boolean batteryConnected(ServerLevel level, BlockPos pos) {
		ElectricNode n = consumer(level, pos);
		if (n == null || !n.enabled()) return false;
		ElectricTopology.Network network = ElectricTopology.discover(level, pos, n.owner, ledger, config);
		return !network.capped() && network.nodes().stream().anyMatch(v -> v.kind.startsWith("braritec_rpg:electric_battery_") && v.enabled() && valid(level, v));
	}

	/**
	 * Batteries read stored*15/capacity with integer division, e.g. 500 of 1000 gives 7.
	 * Distributor readout 1 is load over output rounded up, e.g. load 1 and output 20 gives
	 * (15+19)/20 = 1. Readout 2 is 15 whenever a consumer went unpowered. Any other readout shows
	 * stored over capacity for the whole network.
	 */
	public static int comparator(ElectricNode node) {
		if (!operational() || node == null || !node.enabled()) return 0;
		if (node.kind.startsWith("braritec_rpg:electric_battery_")) {
			return Math.clamp(node.number("stored") * 15L / tier(node).capacity(), 0, 15);
		}
		if (!node.kind.equals("braritec_rpg:electric_distributor")) return 0;
		return switch ((int) node.number("readout")) {
			case 1 -> node.number("network_output") == 0 ? 0 : Math.clamp((node.number("network_load") * 15 + node.number("network_output") - 1) / node.number("network_output"), 0, 15);
			case 2 -> node.number("network_missing") > 0 ? 15 : 0;
			default -> node.number("network_capacity") == 0 ? 0 : Math.clamp(node.number("network_stored") * 15 / node.number("network_capacity"), 0, 15);
		};
	}

	public static boolean enforced(ServerLevel level) { return server == level.getServer(); }
	private static boolean authority(ServerLevel level) { return server == level.getServer() && ledger != null; }
	private static boolean ready(ServerLevel level) { return server == level.getServer() && operational(); }
	/**
	 * One cycle is 20 game ticks, e.g. game time 45 falls in cycle 2; leases, counters and
	 * servicing are all keyed by this number.
	 */
	private static long cycle(ServerLevel level) { return Math.floorDiv(level.getGameTime(), 20); }

	/**
	 * Needs a loaded ledger, a loaded chunk, and both creature and territory permission for
	 * automation by the actor.
	 */
	public static boolean access(ServerLevel level, BlockPos pos, UUID actor) {
		return authority(level) && level.hasChunkAt(pos) && CreatureAccess.allows(level, pos, actor) && TerritoryCompatibility.allows(level, pos, actor, TerritoryCompatibility.Action.AUTOMATION);
	}

	public static boolean bind(ServerLevel level, BlockPos pos, UUID owner) {
		return owner != null && access(level, pos, owner) && ledger.bind(level, pos, owner);
	}

	/**
	 * Reuses an existing node only when both its id and its owner match; a mismatch returns null
	 * rather than replacing it. New nodes start with licensed_cycle -1, so no cycle looks already
	 * licensed. TNT records whether it is powered now, so later impulses can be compared against
	 * it. Turret runtime is told only after ledger.add succeeds.
	 */
	public static ElectricNode placed(ServerLevel level, BlockPos pos, UUID owner, UUID binding) {
		if (owner == null || binding == null || !authority(level) || !access(level, pos, owner)) return null;
		UUID bound = ledger.owner(level, pos);
		if (bound != null && !bound.equals(owner)) return null;
		String kind = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
		ElectricNode previous = ledger.at(level, pos);
		if (previous != null) return previous.id.equals(binding) && previous.owner.equals(owner) ? previous : null;
		ElectricNode node = new ElectricNode(binding, owner, level.dimension().identifier().toString(), pos, kind);
		node.number("licensed_cycle", -1);
		node.number("priority", ElectricPolicies.priority(level.getBlockState(pos).getBlock()));
		if (level.getBlockState(pos).getBlock() instanceof TntBlock) node.number("impulse_high", level.hasNeighborSignal(pos) ? 1 : 0);
		if (!ledger.add(node)) return null;
		TurretRuntime.admit(level, node);
		TurretRuntime.observe(level.getServer(), node);
		return node;
	}

	/**
	 * Resolves the block to its access root first, so all parts of a gated block share one node.
	 * Returns only valid nodes. Unbound actuator blocks are registered on first use under the
	 * ledger binding's owner, or failing that the platform claim's owner, with a fresh random id.
	 * Electric device block entities never get a node from here.
	 */
	static ElectricNode consumer(ServerLevel level, BlockPos pos) {
		if (!ready(level) || !level.hasChunkAt(pos)) return null;
		pos = ElectricGates.accessRoot(level, pos);
		Block block = level.getBlockState(pos).getBlock();
		ElectricNode node = ledger.at(level, pos);
		// A copper bulb whose recorded kind names a different copper bulb is retyped to the
		// current block, e.g. after its state changed. Otherwise valid would reject it on the kind
		// check.
		if (node != null && !node.retired && block instanceof CopperBulbBlock && !node.kind.equals(BuiltInRegistries.BLOCK.getKey(block).toString()) && node.dimension.equals(level.dimension().identifier().toString()) && node.pos.equals(pos) && access(level, pos, node.owner)) {
			Identifier previous = Identifier.tryParse(node.kind);
			if (previous != null && BuiltInRegistries.BLOCK.getValue(previous) instanceof CopperBulbBlock) node = ledger.retype(node, BuiltInRegistries.BLOCK.getKey(block).toString());
		}
		if (node != null) return valid(level, node) ? node : null;
		if (level.getBlockEntity(pos) instanceof ElectricBlockEntity) return null;
		if (!ElectricPolicies.actuator(block)) return null;
		UUID owner = ledger.owner(level, pos);
		BasePlatform.View claim = BasePlatform.at(level, pos, false);
		if (owner == null && claim != null) owner = claim.owner();
		if (owner == null || !access(level, pos, owner)) return null;
		node = placed(level, pos, owner, UUID.randomUUID());
		return node;
	}

	/**
	 * Used while adopting: a position that is not its own access root is skipped. An existing node
	 * must already belong to the owner. A new node is made only when the owner matches the ledger
	 * binding or the platform claim.
	 */
	static ElectricNode discovered(ServerLevel level, BlockPos pos, UUID owner) {
		if (!pos.equals(ElectricGates.accessRoot(level, pos))) return null;
		ElectricNode node = ledger.at(level, pos);
		if (node != null) return valid(level, node) && node.owner.equals(owner) ? node : null;
		BasePlatform.View claim = BasePlatform.at(level, pos, false);
		return ElectricPolicies.actuator(level.getBlockState(pos).getBlock()) && (owner.equals(ledger.owner(level, pos)) || claim != null && owner.equals(claim.owner())) ? consumer(level, pos) : null;
	}

	/**
	 * Dropping the serviced mark lets the network run again within the same cycle. The status
	 * cache for the old node is cleared before the position is re-queued.
	 */
	public static void invalidate(ServerLevel level, BlockPos pos) {
		if (!ready(level)) return;
		serviced.remove(new Point(level, pos));
		ElectricNode stale = ledger.at(level, pos);
		if (stale != null) ElectricStatus.invalidate(stale);
		observe(level, pos);
	}

	/**
	 * Breadth-first walk from root that binds every conductor, actuator or logic block the owner
	 * may access. The walk stops after networkNodes visited positions or beyond maxDistance in
	 * Manhattan steps. Returns the number of positions bound and re-queues the root so its network
	 * is recomputed.
	 */
	public static int adopt(ServerLevel level, BlockPos root, UUID owner) {
		if (!ready(level)) return 0;
		ArrayDeque<BlockPos> pending = new ArrayDeque<>();
		HashSet<BlockPos> seen = new HashSet<>();
		pending.add(root.immutable());
		int count = 0;
		while (!pending.isEmpty() && seen.size() < config.networkNodes()) {
			BlockPos p = pending.removeFirst();
			if (!seen.add(p) || !level.hasChunkAt(p) || root.distManhattan(p) > config.maxDistance() || !access(level, p, owner)) continue;
			Block block = level.getBlockState(p).getBlock();
			if (!ElectricTopology.conductor(block) && !ElectricPolicies.actuator(block) && !ElectricPolicies.logic(block) || !ledger.bind(level, p, owner)) continue;
			count++;
			if (ElectricPolicies.actuator(block)) discovered(level, p, owner);
			// Only conductors, plus the root itself, spread the search; actuators and logic blocks
			// are bound as leaves.
			if (!ElectricTopology.conductor(block) && !p.equals(root)) continue;
			for (Direction direction : Direction.values()) {
				BlockPos next = p.relative(direction);
				if (!level.hasChunkAt(next) || !CityProtection.crossing(level, p, next)) continue;
				BasePlatform.View a = BasePlatform.at(level, p, false), b = BasePlatform.at(level, next, false);
				if (a != null || b != null) {
					// Platform edges stop the search unless both sides share the same beacon and owner.
					if (a == null || b == null || !a.beacon().equals(b.beacon()) || !a.owner().equals(b.owner())) continue;
				}
				pending.addLast(next.immutable());
			}
		}
		invalidate(level, root);
		return count;
	}

	/**
	 * Refreshes a device block's visual state (charge level, active flag, animation phase) from
	 * its node. It also runs redstone control and queues the network. Sky detectors and rune
	 * turrets return early and skip the visual update.
	 */
	public static void deviceTick(ServerLevel level, BlockPos pos) {
		if (!ready(level) || ColonyCommit.blocks(level, pos) || !(level.getBlockEntity(pos) instanceof ElectricBlockEntity be)) return;
		ElectricNode n = be.node();
		if (n == null || !valid(level, n)) return;
		controlSignal(level, pos); observe(level, pos);
		if (SkyDetectors.sensor(be.kind())) { SkyDetectors.tick(level, be); return; }
		if (be.kind().equals("rune_turret")) return;
		if (!n.enabled()) n.string("state", n.number("signal_blocked") > 0 ? "signal_paused" : "off");
		BlockState state = level.getBlockState(pos);
		int charge = 0;
		// Charge is the stored fraction in quarters rounded up and capped at 4, e.g. 1 of 1000
		// gives 1 and 1000 of 1000 gives 4.
		if (be.kind().startsWith("battery_")) { ElectricConfig.Tier t = tier(n); charge = (int) Math.min(4, (n.number("stored") * 4 + t.capacity() - 1) / t.capacity()); }
		// Enabled batteries are active while holding charge and distributors always are. Other
		// devices are active when the network generated power this cycle or they did mechanical
		// work.
		boolean active = n.enabled() && (be.kind().startsWith("battery_") ? n.number("stored") > 0 : be.kind().equals("distributor") || n.number("network_generation") > 0 || ElectricService.mechanicalLoad(level, n) > 0);
		// Active water and wind generators advance their animation phase through four steps.
		int phase = active && (be.kind().equals("water_generator") || be.kind().equals("wind_generator")) ? (state.getValue(ElectricBlock.PHASE) + 1) % 4 : state.getValue(ElectricBlock.PHASE);
		BlockState next = state.setValue(ElectricBlock.LEVEL, charge).setValue(ElectricBlock.ACTIVE, active).setValue(ElectricBlock.PHASE, phase);
		// UPDATE_CLIENTS sends the change to clients without neighbour updates, and the block is written
		// only when something changed.
		if (!state.equals(next)) level.setBlock(pos, next, Block.UPDATE_CLIENTS);
	}

	public static void controlSignal(ServerLevel level, BlockPos pos) { if (ready(level)) RedstoneControl.update(level, pos, false); }
	/**
	 * For the mod's own electric_ kinds, the block entity must also carry the node's id, so a
	 * replacement device at the same spot does not inherit the old node.
	 */
	public static boolean valid(ServerLevel level, ElectricNode node) { return !CreationActivation.fenced(level, node.pos) && !ColonyCommit.blocks(level, node.pos) && !node.retired && node.dimension.equals(level.dimension().identifier().toString()) && level.hasChunkAt(node.pos) && BuiltInRegistries.BLOCK.getKey(level.getBlockState(node.pos).getBlock()).toString().equals(node.kind) && access(level, node.pos, node.owner) && (!node.kind.startsWith("braritec_rpg:electric_") || level.getBlockEntity(node.pos) instanceof ElectricBinding binding && node.id.equals(binding.electricId())); }
	/**
	 * Positions already serviced this cycle are not queued again; once the queue holds 8192
	 * entries, new requests are dropped until tick drains it.
	 */
	public static void observe(ServerLevel level, BlockPos pos) { if (ready(level) && queue.size() < 8192) { Point point = new Point(level, pos.immutable()); if (serviced.getOrDefault(point, -1L) != cycle(level)) queue.add(point); } }
	/**
	 * Records the request and the touch cycle, which run reads on the next pass. Returns true only
	 * if the current lease has not expired and covers the requested watts. A request below 1 watt
	 * returns false without recording anything.
	 */
	public static boolean supplied(ServerLevel level, BlockPos pos, int watts) { ElectricNode node = consumer(level, pos); if (node == null || !node.enabled() || watts < 1) return false; long now = cycle(level); node.number("last_touched", now); node.number("requested_power", watts); ledger.setDirty(); observe(level, pos); return node.number("licensed_until") >= level.getGameTime() && node.number("licensed_power") >= watts; }

	/**
	 * Ticks until the lease should be checked again: 20 with no node, 1 once the lease has
	 * expired, else the remaining ticks capped at 19 plus 1, e.g. 5 left gives 6 and 100 left
	 * gives 20.
	 */
	static int leaseCheckDelay(ServerLevel level, BlockPos pos) {
		ElectricNode node = ledger == null ? null : ledger.at(level, pos);
		if (node == null) return 20;
		long now = level.getGameTime(), until = node.number("licensed_until");
		return until < now ? 1 : (int) Math.min(19, until - now) + 1;
	}

	/**
	 * Costs outside 1..10000 are refused. reserve_capacity keeps the largest cost ever asked. The
	 * result only says whether the reserve already covers the cost; filling it happens later in
	 * run.
	 */
	public static boolean requestReserve(ServerLevel level, BlockPos pos, int cost) { ElectricNode node = consumer(level, pos); if (node == null || !node.enabled() || cost < 1 || cost > 10000) return false; node.number("requested_reserve", cost); node.number("reserve_capacity", Math.max(node.number("reserve_capacity"), cost)); node.number("last_touched", cycle(level)); ledger.setDirty(); observe(level, pos); return node.number("reserve") >= cost; }

	/**
	 * Spends stored reserve on a one-off operation. The reserve is charged only when the operation
	 * reports completion, and not at all for a node retired during it. A shortfall records a
	 * reserve request and returns false; a missing battery sets state no_battery.
	 */
	public static boolean action(ServerLevel level, BlockPos pos, int cost, BooleanSupplier operation) {
		ElectricNode node = consumer(level, pos);
		if (node == null || cost < 1 || !node.enabled() || !acting.add(node.id)) return false;
		try {
			if (node.number("reserve") < cost) { node.number("requested_reserve", cost); node.number("reserve_capacity", Math.max(node.number("reserve_capacity"), cost)); node.number("last_touched", cycle(level)); ledger.setDirty(); observe(level, pos); return false; }
			if (!batteryConnected(level, pos)) { node.string("state", "no_battery"); ledger.setDirty(); return false; }
			boolean complete = operation.getAsBoolean();
			if (complete) { if (!node.retired) node.number("reserve", node.number("reserve") - cost); node.number("requested_reserve", 0); node.number("last_action", level.getGameTime()); ledger.setDirty(); }
			return complete;
		} finally { acting.remove(node.id); }
	}

	public static int mechanicalLoad(ServerLevel level, ElectricNode node) { return spent(node, "mechanical", cycle(level)); }

	/**
	 * Powers an operation directly from an adjacent water or wind generator of the same owner,
	 * bypassing batteries. The first neighbour with enough unspent output this cycle is used. If
	 * its operation fails, no other neighbour is tried. The cost is logged as both source and
	 * mechanical spend, so run's generation total excludes it.
	 */
	public static boolean mechanicalAction(ServerLevel level, BlockPos pos, int cost, BooleanSupplier operation) {
		ElectricNode receiver = consumer(level, pos); if (receiver == null || cost < 1 || !receiver.enabled() || !acting.add(receiver.id)) return false;
		try {
			for (Direction direction : Direction.values()) {
				BlockPos at = pos.relative(direction); if (!level.hasChunkAt(at) || !ElectricTopology.edge(level, pos, at, receiver.owner, ledger)) continue;
				ElectricNode source = ledger.at(level, at); if (source == null || !source.owner.equals(receiver.owner) || !(source.kind.equals("braritec_rpg:electric_water_generator") || source.kind.equals("braritec_rpg:electric_wind_generator"))) continue;
				long now = cycle(level); if (offer(level, source) - spent(source, "source", now) < cost) continue;
				if (!operation.getAsBoolean()) return false;
				spend(source, "source", now, cost); spend(source, "mechanical", now, cost); source.string("state", "mechanical_work"); ledger.setDirty(); return true;
			}
			return false;
		} finally { acting.remove(receiver.id); }
	}

	/**
	 * When an owner is given, the station is bound to them first; a failed bind refuses power.
	 */
	public static boolean stationPower(ServerLevel level, BlockPos pos, int watts, UUID owner) { return (owner == null || bind(level, pos, owner)) && supplied(level, pos, watts); }
	public static boolean stationAction(ServerLevel level, BlockPos pos, int cost, UUID owner, BooleanSupplier operation) { return (owner == null || bind(level, pos, owner)) && action(level, pos, cost, operation); }
	/**
	 * True while the lease at the access root is unexpired, positive and at least the last
	 * requested power.
	 */
	public static boolean licensed(ServerLevel level, BlockPos pos) { ElectricNode n = ledger == null ? null : ledger.at(level, ElectricGates.accessRoot(level, pos)); return ready(level) && n != null && n.enabled() && n.number("licensed_until") >= level.getGameTime() && n.number("licensed_power") > 0 && n.number("licensed_power") >= n.number("requested_power"); }
	public static boolean bulbLatched(ServerLevel level, BlockPos pos) { ElectricNode n = consumer(level, pos); return n != null && n.number("bulb_latch") == 1; }
	/**
	 * Returns true whenever the ledger is available, even if no node exists at pos to retype.
	 */
	public static boolean replaceBulb(ServerLevel level, BlockPos pos, Block next) { if (server != level.getServer() || ledger == null) return false; ElectricNode node = ledger.at(level, pos); if (node != null) ledger.retype(node, BuiltInRegistries.BLOCK.getKey(next).toString()); return true; }
	/**
	 * Clearing the request keeps the next allocation from reserving power this block no longer
	 * needs.
	 */
	public static void idle(ServerLevel level, BlockPos pos) { ElectricNode n = ledger == null ? null : ledger.at(level, pos); if (server == level.getServer() && n != null && n.number("requested_power") != 0) { n.number("requested_power", 0); ledger.setDirty(); } }

	/**
	 * Completion means at least one slot differs from a copy taken before the operation, so an
	 * operation that changes nothing costs no reserve.
	 */
	public static boolean inventoryAction(ServerLevel level, BlockPos pos, int cost, Runnable operation) {
		if (!(level.getBlockEntity(pos) instanceof Container inventory)) return false;
		return action(level, pos, cost, () -> {
			ArrayList<ItemStack> before = new ArrayList<>();
			for (int slot = 0; slot < inventory.getContainerSize(); slot++) before.add(inventory.getItem(slot).copy());
			operation.run();
			for (int slot = 0; slot < before.size(); slot++) if (!ItemStack.matches(before.get(slot), inventory.getItem(slot))) return true;
			return false;
		});
	}

	/**
	 * Counters are tagged with their cycle, so a counter from an older cycle reads as 0 and needs
	 * no reset; e.g. 3 spent in cycle 5 plus 2 more gives 5, while the first spend in cycle 6
	 * starts from 0.
	 */
	private static int spent(ElectricNode node, String prefix, long cycle) { return node.number(prefix + "_cycle") == cycle ? (int) node.number(prefix + "_spent") : 0; }
	private static void spend(ElectricNode node, String prefix, long cycle, int amount) { int before = spent(node, prefix, cycle); node.number(prefix + "_cycle", cycle); node.number(prefix + "_spent", before + amount); }
	/**
	 * Strips the namespace and the electric_battery_ prefix, leaving the tier name looked up in
	 * the config.
	 */
	private static ElectricConfig.Tier tier(ElectricNode node) { String kind = node.kind.substring(node.kind.lastIndexOf(':') + 1); return config.tier(kind.substring("electric_battery_".length())); }

	/**
	 * Gross output this cycle, before subtracting what was already spent. Water needs flowing
	 * water on at least 2 of the 4 horizontal sides. Wind needs open sky above and loaded air on
	 * all four sides. Thermal needs burn time left or fuel in slot 0. Daylight scales with the
	 * cosine of the sun angle and with sky brightness over 15.
	 */
	private static int offer(ServerLevel level, ElectricNode node) {
		if (!node.enabled() || !valid(level, node) || ColonyCommit.blocks(level, node.pos)) return 0;
		return switch (node.kind) {
			case "braritec_rpg:electric_water_generator" -> { int flowing = 0; for (Direction direction : Direction.Plane.HORIZONTAL) { BlockPos p = node.pos.relative(direction); if (!level.hasChunkAt(p)) continue; var fluid = level.getFluidState(p); if (fluid.is(FluidTags.WATER) && fluid.getFlow(level, p).lengthSqr() > 0.01) flowing++; } yield flowing >= 2 ? config.waterPower() : 0; }
			// Wind swings over a 1200-cycle period between half and full windPower, never below 1
			// when clear; e.g. cycle 300 gives sin(π/2), so full power.
			case "braritec_rpg:electric_wind_generator" -> { boolean clear = level.canSeeSky(node.pos.above()); for (Direction direction : Direction.Plane.HORIZONTAL) clear &= level.hasChunkAt(node.pos.relative(direction)) && level.getBlockState(node.pos.relative(direction)).isAir(); double phase = cycle(level) % 1200 * Math.PI / 600; yield clear ? Math.max(1, (int) Math.round(config.windPower() * (0.5 + 0.5 * Math.abs(Math.sin(phase))))) : 0; }
			case "braritec_rpg:electric_thermal_generator" -> (node.number("burn_seconds") > 0 || PressCatalog.thermalSeconds(node.items.get(0), level.getServer()) > 0) ? config.thermalPower() : 0;
			case "braritec_rpg:electric_daylight_collector" -> { float angle = level.environmentAttributes().getValue(EnvironmentAttributes.SUN_ANGLE, node.pos); double sun = Math.max(0.0, Math.cos(angle * Math.PI / 180.0)); yield level.dimensionType().hasSkyLight() && level.canSeeSky(node.pos.above()) ? (int) Math.floor(config.daylightPower() * sun * level.getEffectiveSkyBrightness(node.pos) / 15.0) : 0; }
			default -> 0;
		};
	}

	/**
	 * One allocation pass for a discovered network. Only enabled, valid nodes take part. Limits
	 * are checked before any budget is built, and the plan is then written back into the nodes.
	 */
	private static void run(ServerLevel level, ElectricTopology.Network network) {
		long now = cycle(level);
		List<ElectricNode> nodes = network.nodes().stream().filter(n -> valid(level, n) && n.enabled()).toList();
		ArrayList<ElectricBudget.Battery> cells = new ArrayList<>(); ArrayList<ElectricBudget.Generator> generators = new ArrayList<>(); ArrayList<ElectricBudget.Demand> demands = new ArrayList<>(); HashMap<UUID, ElectricNode> index = new HashMap<>();
		// Batteries outside 0..capacity are left out as invalid_charge. Port limits shrink by what
		// was already spent this cycle. Demands come only from nodes touched within the last 2
		// cycles and not blocked by a turret commit, capped at 256. Continuous demand is skipped
		// once licensed this cycle. Reserve demand asks only for the shortfall.
		for (ElectricNode node : nodes) { index.put(node.id, node); if (node.kind.startsWith("braritec_rpg:electric_battery_")) { var tier = tier(node); long stored = node.number("stored"); if (stored < 0 || stored > tier.capacity()) { node.string("state", "invalid_charge"); continue; } cells.add(new ElectricBudget.Battery(node.id, tier.capacity(), stored, Math.max(0, tier.input() - spent(node, "input", now)), Math.max(0, tier.output() - spent(node, "output", now)), tier.efficiency(), (int) node.number("charge_remainder"))); } else { int offered = Math.max(0, offer(level, node) - spent(node, "source", now)); if (offered > 0) generators.add(new ElectricBudget.Generator(node.id, offered)); } if (now - node.number("last_touched") <= 2 && !TurretCommit.blocks(level, node.pos)) { node.number("effective_priority", network.priority(node)); if (node.number("requested_power") > 0 && node.number("licensed_cycle") != now && demands.size() < 256) demands.add(new ElectricBudget.Demand("continuous/" + node.id, (int) node.number("requested_power"), network.priority(node))); long needed = node.number("requested_reserve") - node.number("reserve"); if (needed > 0 && demands.size() < 256) demands.add(new ElectricBudget.Demand("reserve/" + node.id, (int) needed, network.priority(node), true)); } }
		// An oversized network gets no allocation at all; every node is marked network_limit.
		if (cells.size() > config.batteriesPerNetwork() || generators.size() > 32) { for (ElectricNode node : nodes) node.string("state", "network_limit"); ledger.setDirty(); return; }
		if (network.capped()) { for (ElectricNode node : nodes) node.string("state", "network_limit"); ledger.setDirty(); return; }
		// Measured load counts new continuous requests plus power already licensed this cycle,
		// with reserve requests counted separately.
		var observation = ElectricStatus.begin(level, network.partial(), demands.stream().filter(d -> d.id().startsWith("continuous/")).mapToLong(ElectricBudget.Demand::watts).sum() + nodes.stream().filter(n -> n.number("licensed_cycle") == now).mapToLong(n -> n.number("licensed_power")).sum(), demands.stream().filter(d -> d.id().startsWith("reserve/")).mapToLong(ElectricBudget.Demand::watts).sum());
		ElectricBudget.Plan plan = ElectricBudget.allocate(cells, generators, demands);
		for (ElectricBudget.Battery cell : plan.batteries()) { ElectricNode node = index.get(cell.id()); node.number("stored", cell.stored()); node.number("charge_remainder", cell.chargeRemainder()); }
		for (var usage : plan.ports().entrySet()) { ElectricNode node = index.get(usage.getKey()); spend(node, "input", now, usage.getValue().input()); spend(node, "output", now, usage.getValue().output()); }
		for (var used : plan.generationUsed().entrySet()) if (used.getValue() > 0) {
			ElectricNode node = index.get(used.getKey()); spend(node, "source", now, used.getValue());
			// Thermal generators burn one second of fuel per cycle, consuming a new item when the burn runs out.
			if (node.kind.equals("braritec_rpg:electric_thermal_generator") && node.number("burn_cycle") != now) {
				if (node.number("burn_seconds") <= 0) {
					int seconds = PressCatalog.thermalSeconds(node.items.get(0), level.getServer());
					if (seconds <= 0) throw new IllegalStateException("Thermal fuel changed during authoritative allocation");
					node.items.get(0).shrink(1);
					node.number("burn_seconds", seconds);
				}
				node.number("burn_seconds", node.number("burn_seconds") - 1);
				node.number("burn_cycle", now);
			}
		}
		// Continuous grants become a 20-tick lease and reserve grants add to the stored reserve.
		// Unpowered consumers are still woken so they react to the refusal.
		for (ElectricBudget.Supply supplied : plan.consumers()) { String[] key = supplied.id().split("/", 2); ElectricNode node = index.get(UUID.fromString(key[1])); node.string("state", network.capped() ? "network_limit" : network.partial() ? "partial_loaded" : supplied.reason()); if (!supplied.powered()) { wake(level, node); continue; } if (key[0].equals("continuous")) { node.number("licensed_cycle", now); node.number("licensed_until", level.getGameTime() + 20); node.number("licensed_power", supplied.watts()); wake(level, node); } else { node.number("reserve", node.number("reserve") + supplied.watts()); wake(level, node); } }
		long networkStored = plan.batteries().stream().mapToLong(ElectricBudget.Battery::stored).sum();
		long output = nodes.stream().filter(n -> n.kind.startsWith("braritec_rpg:electric_battery_")).mapToLong(n -> tier(n).output()).sum();
		long capacity = plan.batteries().stream().mapToLong(ElectricBudget.Battery::capacity).sum();
		boolean missing = plan.consumers().stream().anyMatch(s -> !s.powered());
		long cycleLoad = nodes.stream().filter(n -> n.kind.startsWith("braritec_rpg:electric_battery_")).mapToLong(n -> spent(n, "output", now)).sum();
		// Mechanical draw is subtracted so generation counts only power that entered the network.
		long cycleGeneration = nodes.stream().mapToLong(n -> Math.max(0, spent(n, "source", now) - spent(n, "mechanical", now))).sum();
		// Every node gets the same network totals. States are chosen per kind. Comparator
		// neighbours are updated only when a battery's or distributor's reading actually changed.
		for (ElectricNode node : nodes) { node.number("network_load", cycleLoad); node.number("network_generation", cycleGeneration); node.number("network_stored", networkStored); node.number("network_output", output); node.number("network_capacity", capacity); node.number("network_missing", missing ? 1 : 0); ElectricStatus.measured(node, observation); if (node.kind.startsWith("braritec_rpg:electric_battery_")) node.string("state", node.number("stored") > 0 ? "ready" : "charge_low"); else if (node.kind.equals("braritec_rpg:electric_distributor")) node.string("state", cells.isEmpty() ? "battery_missing" : missing ? "power_limit" : network.partial() ? "partial_loaded" : "ready"); else if (node.kind.endsWith("_generator") || node.kind.endsWith("_collector")) node.string("state", mechanicalLoad(level, node) > 0 ? "mechanical_work" : cells.isEmpty() ? "battery_missing" : offer(level, node) > 0 ? networkStored >= capacity ? "storage_full" : "ready" : node.kind.endsWith("thermal_generator") ? PressCatalog.thermalProblem(node.items.get(0), level.getServer()) : "conditions_missing"); if (node.kind.startsWith("braritec_rpg:electric_battery_") || node.kind.equals("braritec_rpg:electric_distributor")) { int reading = comparator(node); if (node.number("last_reading") != reading) { node.number("last_reading", reading); level.updateNeighbourForOutputSignal(node.pos, level.getBlockState(node.pos).getBlock()); } } }
		ledger.setDirty();
	}

	private static void wake(ServerLevel level, ElectricNode node) {
		if (!valid(level, node)) return;
		Block block = level.getBlockState(node.pos).getBlock();
		// Dispensers, crafters and observers act on a scheduled tick, so they get one a tick
		// later.
		if (block instanceof DispenserBlock || block instanceof CrafterBlock || block instanceof ObserverBlock) level.scheduleTick(node.pos, block, 1);
		else {
			// Other blocks are notified as if their input port changed, falling back to redstone wire.
			BlockPos input = ElectricTopology.inputPort(level, node.pos, node.owner, ledger);
			level.neighborChanged(node.pos, input == null ? Blocks.REDSTONE_WIRE : level.getBlockState(input).getBlock(), null);
		}
	}

	/**
	 * Migration advances every tick, even without a ledger. At most networksPerTick queued
	 * positions are served per tick. Each served network marks all its members serviced for this
	 * cycle and removes them from the queue, so one pass covers the whole network.
	 */
	public static void tick(MinecraftServer value) {
		if (server != value) return;
		ElectricMigration.tick(value, config);
		if (ledger == null) return;
		for (int budget = config.networksPerTick(); budget-- > 0 && !queue.isEmpty();) {
			Point point = queue.iterator().next();
			queue.remove(point);
			if (!ready(point.level) || !point.level.hasChunkAt(point.pos)) continue;
			ElectricNode root = ledger.at(point.level, point.pos);
			if (root == null || !valid(point.level, root) || serviced.getOrDefault(point, -1L) == cycle(point.level)) continue;
			ElectricTopology.Network network = ElectricTopology.discover(point.level, point.pos, root.owner, ledger, config);
			for (BlockPos pos : network.positions()) { Point member = new Point(point.level, pos); serviced.put(member, cycle(point.level)); queue.remove(member); }
			run(point.level, network);
		}
		// Every 200 ticks, drops serviced marks for unloaded chunks or older than 20 cycles,
		// keeping the map bounded.
		if (value.getTickCount() % 200 == 0) serviced.entrySet().removeIf(e -> !e.getKey().level.hasChunkAt(e.getKey().pos) || cycle(e.getKey().level) - e.getValue() > 20);
	}

	/**
	 * Retires the node and unbinds the position even without a node, then purges it from the queue
	 * and the serviced map.
	 */
	public static void removed(ServerLevel level, BlockPos pos) { if (server != level.getServer() || ledger == null) return; ElectricNode node = ledger.at(level, pos); if (node != null) { TurretRuntime.forgotten(level.getServer(), node); ledger.retire(node); } ledger.unbind(level, pos); queue.remove(new Point(level, pos)); serviced.remove(new Point(level, pos)); }
	private ElectricService() {}
}
