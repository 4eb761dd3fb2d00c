/*
 * Runs automated minecart freight orders on a Minecraft server. Each order binds a coupled
 * chest-cart train to two stations: a source whose side hopper loads the train, and a destination
 * whose hopper under the rail unloads it. The order cycles through the IDLE, LOAD, OUTBOUND,
 * UNLOAD and INBOUND phases. The per-level tick stores the loaded carts, the coupling lookup and
 * the fuel test in weak maps, checks every order, then brakes the train or pushes its furnace
 * engine, and advances the phase once every 20 ticks. Traced routes are cached per order in PATHS,
 * OUT and BACK, and the movement hooks movementAllowed and motion read them to refuse or shorten
 * cart motion. Player actions and hopper access through filter share the same per-server
 * FreightState, and when that state is unavailable the runtime brakes automation and refuses
 * manual handling.
 */
package dev.braritec.rpg.industry.rail;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.railway.RailwayMotion;
import dev.braritec.rpg.railway.TrainLinkData;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyRailFuel;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartChest;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

public final class FreightRuntime {
    /**
     * One FreightState per server, created lazily by state(); weak keys let an unreferenced server
     * drop out.
     */
    private static final Map<MinecraftServer, FreightState> STATES = new WeakHashMap<>();
    /**
     * Servers whose state creation threw; state() keeps returning null for them without retrying
     * until stop() removes the mark.
     */
    private static final Set<MinecraftServer> FAULT = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The loaded-cart map, coupling lookup and fuel test from the latest tick of each level;
     * helpers outside tick read these, so they reflect that tick rather than the current moment.
     */
    private static final Map<ServerLevel, Map<UUID, AbstractMinecart>> LIVE = new WeakHashMap<>();
    private static final Map<ServerLevel, Function<AbstractMinecart, TrainLinkData>> LINKS = new WeakHashMap<>();
    private static final Map<ServerLevel, Predicate<MinecartFurnace>> FUEL = new WeakHashMap<>();
    /**
     * Per-order game tick up to which the cached route counts as fresh; path() re-traces once the
     * tick passes.
     */
    private static final Map<UUID, Long> CHECKED = new HashMap<>();
    /**
     * Per-order memo of whether the plan's filter is supported; it is computed once and dropped
     * only by cancel or stop.
     */
    private static final Map<UUID, Boolean> FILTERS = new HashMap<>();
    /**
     * Rails of each order's traced route; the presence of a key also tells tick that a route has
     * been traced at least once.
     */
    private static final Map<UUID, Set<BlockPos>> PATHS = new HashMap<>();
    /**
     * Per-order map from each route rail to the next rail toward the destination; BACK holds the
     * reverse step toward the source.
     */
    private static final Map<UUID, Map<BlockPos, BlockPos>> OUT = new HashMap<>();
    private static final Map<UUID, Map<BlockPos, BlockPos>> BACK = new HashMap<>();
    // Last refused movement of a cart, kept for diagnostics.
    private static final class MotionFailure {
        /**
         * code and pos identify the refusal and first is the tick it began; last and requested are
         * refreshed while the same refusal repeats.
         */
        final String code; final BlockPos pos; final long first; long last; Vec3 requested;
        MotionFailure(String code, BlockPos pos, long tick, Vec3 requested) {
            this.code=code; this.pos=pos.immutable(); this.last=tick; this.first=tick; this.requested=requested;
        }
    }
    /**
     * Insertion order lets denied() evict the eldest cart's record first once 1024 entries are
     * held.
     */
    private static final Map<UUID,MotionFailure> MOTION = new LinkedHashMap<>();

    private FreightRuntime() {
    }

    /**
     * Every freight message key is prefixed with freight.braritec_rpg., and the args are passed
     * through to the translation.
     */
    public static Component text(String key, Object... args) {
        return Component.translatable("freight.braritec_rpg." + key, args);
    }

    /**
     * Returns null both for a server already marked faulty and when creating the state throws. In
     * the second case the server is marked and the error is logged once, so every caller must
     * treat null as automation unavailable.
     */
    public static FreightState state(MinecraftServer server) {
        if (FAULT.contains(server)) return null;
        try {
            return STATES.computeIfAbsent(server, FreightState::get);
        } catch (RuntimeException invalid) {
            FAULT.add(server);
            LoggerFactory.getLogger("ForestFreight").error("Freight authority unavailable; original orders retained and mobile automation paused", invalid);
            return null;
        }
    }

    /**
     * The UUID-keyed caches carry no server key, so they are cleared whole here. path() and
     * supported() rebuild them lazily. Removing the FAULT mark lets a later state() call try
     * loading again.
     */
    public static void stop(MinecraftServer server) {
        FreightSheet.stop(server);
        STATES.remove(server);
        FAULT.remove(server);
        LIVE.keySet().removeIf(level -> level.getServer() == server);
        LINKS.keySet().removeIf(level -> level.getServer() == server);
        FUEL.keySet().removeIf(level -> level.getServer() == server);
        FreightConfig.clear(server);
        CHECKED.clear();
        FILTERS.clear();
        PATHS.clear();
        OUT.clear();
        BACK.clear();
        MOTION.clear();
    }

    /**
     * A player may act on freight only when all five checks pass; the same test gates create and
     * editable.
     */
    public static boolean context(ServerPlayer player) {
        return StationService.available(player)
                && !AccountRuntime.blocked(player)
                && !TutorialService.borrowed(player)
                && ArtifactRuntime.context(player)
                && !EconomyJournal.locked(player);
    }

    /**
     * A position is usable for an owner only when it is simulated and passes both the electric
     * access check and the base storage check.
     */
    private static boolean allowed(ServerLevel level, BlockPos pos, UUID owner) {
        return StationService.simulated(level, pos)
                && ElectricService.access(level, pos, owner)
                && BaseAccess.storage(level, pos, owner);
    }

    /**
     * A dock is an allowed position holding a hopper block entity whose electric ledger owner is
     * the given owner. When the ledger is null, every dock is rejected.
     */
    private static boolean dock(ServerLevel level, BlockPos pos, UUID owner) {
        return allowed(level, pos, owner)
                && level.getBlockEntity(pos) instanceof HopperBlockEntity
                && ElectricService.ledger() != null
                && owner.equals(ElectricService.ledger().owner(level, pos));
    }

    // The loader is the single side hopper pointing at the station rail; two or more make it ambiguous.
    public static BlockPos loader(ServerLevel level, StationState.Station station) {
        // A hopper counts only if it faces back toward the rail. For example, the hopper east of
        // the rail is reached with direction EAST and must face WEST.
        BlockPos result = null;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos pos = station.rail().relative(direction);
            if (!StationService.simulated(level, pos)) continue;
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof HopperBlock
                    && state.getValue(HopperBlock.FACING) == direction.getOpposite()
                    && dock(level, pos, station.owner())) {
                // A second matching hopper returns null at once rather than choosing between the
                // two.
                if (result != null) return null;
                result = pos.immutable();
            }
        }
        return result;
    }

    public static BlockPos unloader(ServerLevel level, StationState.Station station) {
        // dock() runs before the block state is read, so a position without a hopper entity
        // returns null before HopperBlock.FACING is queried. A hopper under the rail that faces
        // sideways does not count.
        BlockPos pos = station.rail().below();
        if (!dock(level, pos, station.owner())) return null;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof HopperBlock
                && state.getValue(HopperBlock.FACING) == Direction.DOWN ? pos : null;
    }

    /**
     * Adds up the counts of every stack the plan accepts; the same sum is used for the cargo cart,
     * the loader, the unloader and the destination storage.
     */
    public static int count(Container inventory, FreightState.Plan plan) {
        int result = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (plan.matches(stack)) result += stack.getCount();
        }
        return result;
    }

    /**
     * Used before a plan exists, so it matches item and components exactly against a single filter
     * stack.
     */
    public static int count(Container inventory, ItemStack filter) {
        int result = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, filter)) result += stack.getCount();
        }
        return result;
    }

    private static boolean supported(ServerLevel level, FreightState.Plan plan) {
        // Memoised per order, so a filter judged unsupported stays unsupported until cancel or
        // stop clears the memo.
        return FILTERS.computeIfAbsent(plan.id(), id -> FreightItems.supported(level, plan.filter()));
    }

    // Stock in the unloader plus the container below it, including the other half of a double chest.
    private static int destinationStock(ServerLevel level, FreightState.Plan plan) {
        // Casts without checking; the callers reach this point only after the unloader has been
        // confirmed as a dock hopper.
        int result = count((Container) level.getBlockEntity(plan.unloader()), plan);
        BlockPos below = plan.unloader().below();
        if (allowed(level, below, plan.owner()) && level.getBlockEntity(below) instanceof Container storage) {
            BlockState state = level.getBlockState(below);
            // For a double chest the partner half must also be allowed and reachable across the
            // city boundary. If it is not, the method returns only the hopper's count and skips
            // even the first half. For example, a hopper with 10 over a chest half with 30 whose
            // partner is protected yields 10, not 40.
            if (state.getBlock() instanceof ChestBlock chest && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos other = below.relative(ChestBlock.getConnectedDirection(state));
                if (!allowed(level, other, plan.owner()) || !CityProtection.crossing(level, below, other)) return result;
                // The combined container replaces the single half, so both halves are counted
                // exactly once.
                Container combined = ChestBlock.getContainer(chest, state, level, below, true);
                if (combined != null) storage = combined;
            }
            result += count(storage, plan);
        }
        return result;
    }

    /**
     * Returns how many more matching items the loader needs so a full next batch can leave while
     * the reserve stays behind. Any stale, paused, disabled, wrong-dimension, station, dock,
     * electric-node, colony or cargo failure yields 0, so this never asks for stock an order
     * cannot use.
     */
    public static int sourceDeficit(ServerLevel level, FreightState.Order order) {
        FreightState state = state(level.getServer());
        if (state == null || state.at(order.plan().id()) != order || order.run().paused()
                || FreightConfig.get(level.getServer()).filter(FreightConfig::enabled).isEmpty()) return 0;
        FreightState.Plan plan = order.plan();
        if (!plan.source().dimension().equals(level.dimension()) || !supported(level, plan)) return 0;
        StationState stations = StationState.get(level.getServer());
        StationState.Station source = stations.at(plan.source());
        StationState.Station target = stations.at(plan.destination());
        if (source == null || target == null || !source.owner().equals(plan.owner())
                || !target.owner().equals(plan.owner()) || !StationService.condition(level, source).equals("ready")
                || !StationService.condition(level, target).equals("ready")
                || !plan.loader().equals(loader(level, source)) || !plan.unloader().equals(unloader(level, target))) return 0;
        ElectricNode node = ElectricService.ledger() == null ? null : ElectricService.ledger().at(level, plan.loader());
        if (node == null || !node.enabled() || ColonyCommit.blocks(level, plan.loader())) return 0;
        if (!(level.getEntity(plan.cargo()) instanceof Container cargo)) return 0;
        // Goods already aboard during LOAD, OUTBOUND or UNLOAD are treated as on their way, so
        // they are not requested a second time.
        int committed = Set.of("LOAD", "OUTBOUND", "UNLOAD").contains(order.run().phase())
                ? count(cargo, plan) : 0;
        // Example: goal 100, destination holds 70 and the cart carries 10, so needed is 20. With
        // batch 16, reserve 8 and 5 in the loader, the result is 8 + 16 - 5 = 19.
        int needed = Math.max(0, plan.goal() - destinationStock(level, plan) - committed);
        if (needed == 0) return 0;
        return Math.max(0, plan.reserve() + Math.min(plan.batch(), needed) - count((Container) level.getBlockEntity(plan.loader()), plan));
    }

    /**
     * Chooses which furnace cart should receive fuel, or returns null. It applies the same order,
     * station and dock checks as sourceDeficit and additionally requires a known phase.
     */
    public static MinecartFurnace refuelTarget(ServerLevel level, FreightState.Order order) {
        FreightState state = state(level.getServer());
        if (state == null || state.at(order.plan().id()) != order || order.run().paused()
                || !FreightState.Run.PHASES.contains(order.run().phase())
                || FreightConfig.get(level.getServer()).filter(FreightConfig::enabled).isEmpty()) return null;
        FreightState.Plan plan = order.plan();
        if (!plan.source().dimension().equals(level.dimension()) || !supported(level, plan)) return null;
        StationState stations = StationState.get(level.getServer());
        StationState.Station source = stations.at(plan.source());
        StationState.Station target = stations.at(plan.destination());
        if (source == null || target == null || !source.owner().equals(plan.owner())
                || !target.owner().equals(plan.owner()) || !StationService.condition(level, source).equals("ready")
                || !StationService.condition(level, target).equals("ready")
                || !plan.loader().equals(loader(level, source)) || !plan.unloader().equals(unloader(level, target))) return null;
        // IDLE and LOAD are parked at the source and UNLOAD at the target; that stop rail must be
        // powered and electrically supplied. While travelling (at is null), a target is offered
        // only after the order already reports fuel_missing.
        boolean outbound = Set.of("IDLE", "LOAD").contains(order.run().phase());
        StationState.Station at = outbound ? source : order.run().phase().equals("UNLOAD") ? target : null;
        if (at != null) {
            BlockState stop = level.getBlockState(at.rail());
            if (!stop.hasProperty(PoweredRailBlock.POWERED) || !stop.getValue(PoweredRailBlock.POWERED)
                    || !ElectricService.supplied(level, at.rail(), ElectricService.config().railPower())) return null;
        } else if (!order.run().reason().equals("fuel_missing")) return null;
        if (!(level.getEntity(plan.cargo()) instanceof MinecartChest cargo)
                || (at != null && !cargo.getCurrentBlockPosOrRailBelow().equals(at.rail()))) return null;
        // An empty cart outside INBOUND and UNLOAD gets no fuel when there is nothing to send:
        // either the destination already meets the goal or the loader holds no more than its
        // reserve.
        if (count(cargo, plan) == 0 && !Set.of("INBOUND", "UNLOAD").contains(order.run().phase())
                && (plan.goal() <= destinationStock(level, plan)
                || count((Container) level.getBlockEntity(plan.loader()), plan) <= plan.reserve())) return null;
        List<AbstractMinecart> vehicles = train(level, cargo);
        // The coupled train must be exactly the plan's set of carts, in any order; an empty result
        // from train() also fails here.
        if (!new HashSet<>(vehicles.stream().map(Entity::getUUID).toList()).equals(new HashSet<>(plan.train()))) return null;
        for (AbstractMinecart vehicle : vehicles) {
            if (!allowed(level, vehicle.blockPosition(), plan.owner()) || !(vehicle instanceof MinecartSupplyOwner owner)
                    || !plan.owner().equals(owner.forest$redstoneOwner())) return null;
        }
        // Returns the first furnace in walk order that is on rails, has zero colony fuel and is
        // not locked by a colony commit.
        return vehicles.stream().filter(MinecartFurnace.class::isInstance).map(MinecartFurnace.class::cast)
                .filter(candidate -> candidate.isOnRails() && ((ColonyRailFuel.Access) candidate).forest$colonyFuel() == 0
                        && !ColonyCommit.entityLocked(level, candidate.getUUID()))
                .findFirst().orElse(null);
    }

    /**
     * Returns up to 8 free chest carts for a new order, nearest first. Each must belong to the
     * station owner, sit on rails within 8 blocks (squared distance 64) of the station rail and
     * stand on allowed ground.
     */
    public static List<AbstractMinecart> candidates(ServerLevel level, StationState.Station source) {
        FreightState state = state(level.getServer());
        if (state == null) return List.of();
        return LIVE.getOrDefault(level, Map.of()).values().stream()
                .filter(cart -> !cart.isRemoved() && cart.isOnRails() && cart instanceof MinecartChest
                        && cart instanceof MinecartSupplyOwner owner && source.owner().equals(owner.forest$redstoneOwner())
                        && state.forCart(cart.getUUID()) == null
                        && cart.getCurrentBlockPosOrRailBelow().distSqr(source.rail()) <= 64D
                        && allowed(level, cart.blockPosition(), source.owner()))
                .sorted(Comparator.comparingDouble(cart -> cart.distanceToSqr(Vec3.atCenterOf(source.rail()))))
                .limit(8).toList();
    }

    // Walks the coupling links from the cargo cart; any one-sided or unloaded link, or more than 8 carts, yields no train.
    private static List<AbstractMinecart> train(ServerLevel level, AbstractMinecart cargo) {
        // Without a coupling lookup from an earlier tick of this level, no train can be built.
        Function<AbstractMinecart, TrainLinkData> links = LINKS.get(level);
        if (links == null) return List.of();
        Map<UUID, AbstractMinecart> loaded = LIVE.getOrDefault(level, Map.of());
        HashSet<UUID> ids = new HashSet<>();
        ArrayDeque<AbstractMinecart> todo = new ArrayDeque<>();
        ArrayList<AbstractMinecart> result = new ArrayList<>();
        todo.add(cargo);
        while (!todo.isEmpty()) {
            AbstractMinecart cart = todo.remove();
            // A cart already visited is skipped, so a ring of couplings still terminates.
            if (!ids.add(cart.getUUID())) continue;
            // Counts distinct carts, so reaching the ninth returns empty.
            if (ids.size() > 8) return List.of();
            result.add(cart);
            for (UUID id : links.apply(cart).neighbours()) {
                AbstractMinecart neighbour = loaded.get(id);
                // Every link must be mutual and point to a loaded cart; a single bad link makes
                // the whole train unknown rather than partial.
                if (neighbour == null || !links.apply(neighbour).contains(cart.getUUID())) return List.of();
                todo.add(neighbour);
            }
        }
        return result;
    }

    /**
     * Validates a new order and returns a result key. The first failing check decides the key, so
     * the order of checks determines what the player sees. On success the plan is stored with the
     * initial run and the method returns "created"; if state.add refuses, it returns "reserved".
     */
    public static String create(ServerPlayer player, StationState.Station source, StationState.Station target,
                                UUID cart, ItemStack filter, int batch, int reserve, int goal) {
        // Source and target must be different desks in one dimension, both owned by the acting
        // player.
        if (!context(player) || source == null || target == null || !StationService.edit(player, source)
                || !source.owner().equals(target.owner()) || !source.owner().equals(player.getUUID())
                || source.desk().equals(target.desk()) || !source.desk().dimension().equals(target.desk().dimension())) return "denied";
        ServerLevel level = player.level();
        FreightState state = state(level.getServer());
        if (state == null) return "authority";
        if (FreightConfig.get(level.getServer()).filter(FreightConfig::enabled).isEmpty()) return "settings";
        BlockPos loaderPos = loader(level, source);
        BlockPos unloaderPos = unloader(level, target);
        if (loaderPos == null || unloaderPos == null) return "dock_build";
        if (!StationService.condition(level, source).equals("ready")
                || !StationService.condition(level, target).equals("ready")) return "station_changed";
        // Accepted ranges are batch 1 to 64, reserve 0 to 64 and goal 1 to 320; anything else
        // reports a stale selection.
        if (filter.isEmpty() || batch < 1 || batch > 64 || reserve < 0 || reserve > 64 || goal < 1 || goal > 320) return "selection_changed";
        if (!FreightItems.supported(level, filter)) return "filter_too_large";
        // The loader must already hold at least one exactly matching item.
        if (count((Container) level.getBlockEntity(loaderPos), filter) == 0) return "source_missing";
        AbstractMinecart cargo = LIVE.getOrDefault(level, Map.of()).get(cart);
        // The cargo must be a loaded, player-owned, empty chest cart with no pending loot table,
        // within 8 blocks of the source rail.
        if (!(cargo instanceof MinecartChest container) || !(cargo instanceof MinecartSupplyOwner own)
                || !player.getUUID().equals(own.forest$redstoneOwner()) || container.getContainerLootTable() != null
                || !container.isEmpty() || cargo.getCurrentBlockPosOrRailBelow().distSqr(source.rail()) > 64D) return "cart_changed";
        List<AbstractMinecart> train = train(level, cargo);
        // A train needs at least two carts and exactly one furnace.
        if (train.size() < 2 || train.stream().filter(MinecartFurnace.class::isInstance).count() != 1) return "train_build";
        for (AbstractMinecart vehicle : train) {
            // Every car must be free of other orders and stand on allowed ground. A car that
            // carries an owner must belong to the player, and any container car must be empty and
            // have no loot table.
            if (state.forCart(vehicle.getUUID()) != null || !allowed(level, vehicle.blockPosition(), player.getUUID())
                    || (vehicle instanceof MinecartSupplyOwner vehicleOwner && !player.getUUID().equals(vehicleOwner.forest$redstoneOwner()))
                    || (vehicle instanceof ContainerEntity loot && loot.getContainerLootTable() != null)
                    || (vehicle instanceof Container box && !box.isEmpty())) return "reserved";
        }
        // Exact parking on the source rail is checked only after the whole train has passed.
        if (!cargo.getCurrentBlockPosOrRailBelow().equals(source.rail())) return "park";
        RailNetwork.Trace trace = RailNetwork.trace(level, source.rail(), target.rail());
        // A route needs at least the two station rails. Failures become "track." followed by the
        // lower-cased result name.
        if (trace.result() != RailNetwork.Result.CONNECTED || trace.rails().size() < 2) return "track." + trace.result().name().toLowerCase(Locale.ROOT);
        for (int i = 0; i < trace.rails().size(); i++) {
            BlockPos pos = trace.rails().get(i);
            if (!allowed(level, pos, player.getUUID()) || (i > 0 && !CityProtection.crossing(level, trace.rails().get(i - 1), pos))) return "denied";
        }
        // The second and second-to-last rails of the trace are stored as exit rails; path() later
        // rejects any re-trace whose exits differ.
        FreightState.Plan order = new FreightState.Plan(UUID.randomUUID(), player.getUUID(), source.desk(),
                target.desk(), loaderPos, unloaderPos, cart, train.stream().map(Entity::getUUID).toList(),
                filter, batch, reserve, goal, trace.rails().get(1), trace.rails().get(trace.rails().size() - 2));
        return state.add(new FreightState.Order(order, FreightState.Run.initial())) ? "created" : "reserved";
    }

    public static boolean managed(Entity entity) {
        // Entities on the client side are never managed.
        if (!(entity.level() instanceof ServerLevel level)) return false;
        FreightState state = state(level.getServer());
        // Without state, every supply-owner cart counts as managed; with state, only carts bound
        // to an order count.
        return state == null ? entity instanceof MinecartSupplyOwner : state.forCart(entity.getUUID()) != null;
    }

    public static boolean manualAllowed(Entity entity, Player player) {
        // Client-side entities are always allowed. With state missing, nothing is allowed.
        // Otherwise a cart is allowed if it has no order, or if its order is paused and the player
        // owns that order.
        if (!(entity.level() instanceof ServerLevel level)) return true;
        FreightState state = state(level.getServer());
        if (state == null) return false;
        FreightState.Order order = state.forCart(entity.getUUID());
        return order == null || (order.run().paused() && order.plan().owner().equals(player.getUUID()));
    }

    /**
     * Toggles pause, guarded by a revision match so a request from an outdated view is refused.
     * The revision itself is not changed here.
     */
    public static boolean pause(ServerPlayer player, UUID id, long revision) {
        FreightState state = state(player.level().getServer());
        FreightState.Order order = state == null ? null : state.at(id);
        if (!editable(player, order) || order.run().revision() != revision) return false;
        FreightState.Run run = order.run().pause(!order.run().paused());
        // Resuming re-reads the cargo. More than 64 goods or any foreign item refuses the resume.
        // While travelling, the count must also equal the one recorded earlier, so goods added or
        // taken during the pause block resuming.
        if (!run.paused()) {
            Entity cargo = player.level().getEntity(order.plan().cargo());
            if (!(cargo instanceof Container container)) return false;
            int observed = count(container, order.plan());
            if (observed > 64 || hasUnexpected(container, order.plan())) return false;
            if (Set.of("OUTBOUND", "INBOUND").contains(run.phase()) && observed != run.observed()) return false;
            // The resumed run keeps phase, amount, work, trip and delivered, takes the fresh count
            // as observed and resets the reason to waiting.
            run = new FreightState.Run(run.phase(), false, run.amount(), observed,
                    run.workTicks(), run.trip(), run.delivered(), "waiting", run.revision());
        }
        state.progress(order, run);
        return true;
    }

    public static boolean cancel(ServerPlayer player, UUID id, long revision) {
        FreightState state = state(player.level().getServer());
        FreightState.Order order = state == null ? null : state.at(id);
        // Only a paused order at the expected revision can be cancelled. Its route caches and
        // filter memo are dropped with it; records in MOTION, which are keyed by cart, stay.
        if (!editable(player, order) || order.run().revision() != revision || !order.run().paused()) return false;
        state.remove(order);
        PATHS.remove(id);
        OUT.remove(id);
        BACK.remove(id);
        CHECKED.remove(id);
        FILTERS.remove(id);
        return true;
    }

    public static boolean editable(ServerPlayer player, FreightState.Order order) {
        // Requires the order's owner, a valid freight context and the source's dimension. After
        // that, edit rights on either station are enough, even if the other station has been
        // removed.
        if (order == null || !context(player) || !order.plan().owner().equals(player.getUUID())
                || !player.level().dimension().equals(order.plan().source().dimension())) return false;
        StationState stations = StationState.get(player.level().getServer());
        StationState.Station source = stations.at(order.plan().source());
        StationState.Station target = stations.at(order.plan().destination());
        return source != null && StationService.edit(player, source)
                || target != null && StationService.edit(player, target);
    }

    /**
     * Decides whether a hopper transfer between dock and entity belongs to this order right now.
     * The order must be running and enabled, and the entity must be its cargo cart standing on the
     * station rail. The dock must be the loader when loading or the unloader otherwise, and the
     * phase must be LOAD or UNLOAD to match.
     */
    private static boolean pair(ServerLevel level, FreightState.Order order, BlockPos dock, Entity entity, boolean loading) {
        FreightState.Plan plan = order.plan();
        Optional<FreightConfig> config = FreightConfig.get(level.getServer());
        if (order.run().paused() || config.isEmpty() || !config.get().enabled()
                || !plan.cargo().equals(entity.getUUID()) || !plan.source().dimension().equals(level.dimension())
                || !supported(level, plan) || !dock(level, dock, plan.owner())
                || !allowed(level, entity.blockPosition(), plan.owner())) return false;
        StationState.Station station = StationState.get(level.getServer()).at(loading ? plan.source() : plan.destination());
        return station != null && entity instanceof AbstractMinecart cart
                && cart.getCurrentBlockPosOrRailBelow().equals(station.rail())
                && dock.equals(loading ? plan.loader() : plan.unloader())
                && order.run().phase().equals(loading ? "LOAD" : "UNLOAD");
    }

    public static Container filter(ServerLevel level, BlockPos dock, Container target, boolean loading) {
        FreightState state = state(level.getServer());
        // Without state, carts are hidden from hoppers (null) while block containers pass through
        // unchanged.
        if (state == null) return target instanceof Entity ? null : target;
        FreightState.Order byDock = state.forDock(GlobalPos.of(level.dimension(), dock));
        FreightState.Order byCart = target instanceof Entity entity ? state.forCart(entity.getUUID()) : null;
        // Inventories unrelated to any order pass through untouched.
        if (byDock == null && byCart == null) return target;
        // A block container paired with the order's unloader in the loading direction is returned
        // unchanged instead of being blocked.
        if (!(target instanceof Entity) && byDock != null && loading
                && dock.equals(byDock.plan().unloader())) return target;
        // Only a dock and cart bound to the same order in the right phase get the filtered view;
        // every other combination involving an order's dock or cart is blocked with null.
        if (byDock != null && byCart == byDock && target instanceof Entity entity
                && pair(level, byDock, dock, entity, loading)) {
            return new Filtered(target, level, dock, entity, byDock.plan().id(), loading);
        }
        return null;
    }

    // Cart inventory view that only lets the order's goods in while loading and out while unloading.
    private record Filtered(Container actual, ServerLevel level, BlockPos dock, Entity entity,
                            UUID order, boolean loading) implements Container {
        /**
         * The order is re-validated on every call, so the view stops accepting items as soon as
         * the order changes phase, pauses or is removed.
         */
        private FreightState.Order live() {
            FreightState state = FreightRuntime.state(level.getServer());
            FreightState.Order result = state == null ? null : state.at(order);
            return result != null && pair(level, result, dock, entity, loading) ? result : null;
        }

        /**
         * Size, reads and direct slot writes pass straight to the cart; only canPlaceItem and
         * canTakeItem apply the order's rules.
         */
        @Override public int getContainerSize() {
            return actual.getContainerSize();
        }

        @Override public boolean isEmpty() {
            return actual.isEmpty();
        }

        @Override public ItemStack getItem(int slot) {
            return actual.getItem(slot);
        }

        @Override public ItemStack removeItem(int slot, int amount) {
            return actual.removeItem(slot, amount);
        }

        @Override public ItemStack removeItemNoUpdate(int slot) {
            return actual.removeItemNoUpdate(slot);
        }

        @Override public void setItem(int slot, ItemStack stack) {
            actual.setItem(slot, stack);
        }

        @Override public void setChanged() {
            actual.setChanged();
        }

        @Override public boolean stillValid(Player player) {
            return actual.stillValid(player);
        }

        @Override public void clearContent() {
            actual.clearContent();
        }

        /**
         * Accepts a stack only when loading, when it matches the plan, when the cart holds fewer
         * than the run amount and when the loader holds more than the reserve. Both counts are
         * taken before the transfer.
         */
        @Override public boolean canPlaceItem(int slot, ItemStack stack) {
            FreightState.Order current = live();
            return loading && current != null && current.plan().matches(stack)
                    && actual.canPlaceItem(slot, stack)
                    && count(actual, current.plan()) < current.run().amount()
                    && level.getBlockEntity(dock) instanceof Container source
                    && count(source, current.plan()) > current.plan().reserve();
        }

        /**
         * Allows taking only when unloading and only for stacks that match the plan.
         */
        @Override public boolean canTakeItem(Container destination, int slot, ItemStack stack) {
            FreightState.Order current = live();
            return !loading && current != null && current.plan().matches(stack)
                    && actual.canTakeItem(destination, slot, stack);
        }
    }

    /**
     * Runs once per level tick with that tick's loaded carts, coupling lookup and fuel test. It
     * stores these inputs first, so the other hooks see this tick's data even when the state is
     * missing.
     */
    public static void tick(ServerLevel level, Map<UUID, AbstractMinecart> loaded,
                            Function<AbstractMinecart, TrainLinkData> links,
                            Predicate<MinecartFurnace> fuel) {
        if (level.getGameTime() % 20L == 0L) FreightSheet.expire(level.getServer());
        LIVE.put(level, loaded);
        LINKS.put(level, links);
        FUEL.put(level, fuel);
        FreightState state = state(level.getServer());
        // With no state, every owner-tagged cart is braked and no order is processed.
        if (state == null) {
            loaded.values().stream().filter(cart -> cart instanceof MinecartSupplyOwner).forEach(FreightRuntime::brake);
            return;
        }
        for (FreightState.Order order : state.all()) {
            FreightState.Plan plan = order.plan();
            if (!plan.source().dimension().equals(level.dimension())) continue;
            AbstractMinecart cargo = loaded.get(plan.cargo());
            FreightState.Run run = order.run();
            // Keeps only the loaded train members, so a list shorter than the plan shows that part
            // of the train is unloaded.
            List<AbstractMinecart> vehicles = plan.train().stream().map(loaded::get).filter(Objects::nonNull).toList();
            // When the cargo cart is not loaded, the loaded remainder is braked and the order
            // records partial_train.
            if (cargo == null) {
                vehicles.forEach(FreightRuntime::brake);
                state.progress(order, run.reason("partial_train"));
                continue;
            }
            StationState stations = StationState.get(level.getServer());
            StationState.Station source = stations.at(plan.source());
            StationState.Station target = stations.at(plan.destination());
            String error = null;
            FreightConfig config = FreightConfig.get(level.getServer()).orElse(null);
            // The checks run in this order and only the first failure is kept, so the reason shown
            // is always the earliest failing check.
            if (config == null || !config.enabled()) error = "settings";
            else if (run.paused()) error = "paused";
            else if (source == null || target == null || !source.owner().equals(plan.owner())
                    || !target.owner().equals(plan.owner())
                    || !StationService.condition(level, source).equals("ready")
                    || !StationService.condition(level, target).equals("ready")) error = "station_unloaded_or_changed";
            else if (vehicles.size() != plan.train().size()) error = "partial_train";
            else if (!supported(level, plan)) error = "filter_too_large";
            else if (vehicles.stream().anyMatch(vehicle -> vehicle.isRemoved() || !vehicle.isOnRails()
                    || !allowed(level, vehicle.blockPosition(), plan.owner())
                    || vehicle instanceof MinecartSupplyOwner owner && !plan.owner().equals(owner.forest$redstoneOwner()))) error = "access_or_track";
            else if (!new HashSet<>(train(level, cargo).stream().map(Entity::getUUID).toList())
                    .equals(new HashSet<>(plan.train()))) error = "partial_train";
            // A travelling train with no furnace passing the fuel test stops with fuel_missing.
            if (error == null && Set.of("OUTBOUND", "INBOUND").contains(run.phase()) && vehicles.stream()
                    .filter(MinecartFurnace.class::isInstance).map(MinecartFurnace.class::cast)
                    .noneMatch(FUEL.getOrDefault(level, cart -> false))) error = "fuel_missing";
            if (error == null && (!plan.loader().equals(loader(level, source)) || !plan.unloader().equals(unloader(level, target)))) error = "dock_changed";
            if (error == null && !(cargo instanceof Container)) error = "cart_changed";
            // While travelling, the next rail of every car along the cached route must be loaded, rail and accessible.
            if (error == null && Set.of("OUTBOUND", "INBOUND").contains(run.phase())) {
                Map<BlockPos, BlockPos> ahead = (run.phase().equals("OUTBOUND") ? OUT : BACK).getOrDefault(plan.id(), Map.of());
                for (AbstractMinecart vehicle : vehicles) {
                    BlockPos here = vehicle.getCurrentBlockPosOrRailBelow();
                    BlockPos next = ahead.get(here);
                    // A rail with no cached next step, such as the final rail or one off the
                    // route, is skipped rather than treated as an error.
                    if (next == null) continue;
                    if (!level.hasChunkAt(next)) {
                        error = "track.unloaded";
                        break;
                    }
                    if (!BaseRailBlock.isRail(level, next) || !allowed(level, next, plan.owner())
                            || !CityProtection.crossing(level, here, next)) {
                        error = "access_or_track";
                        break;
                    }
                }
            }
            if (error != null) {
                vehicles.forEach(FreightRuntime::brake);
                state.progress(order, run.reason(error));
                continue;
            }
            int goods = count((Container) cargo, plan);
            // More than 64 goods, more goods than planned during LOAD, or any foreign item halts
            // the order as unexpected_cargo.
            if (goods > 64 || (run.phase().equals("LOAD") && goods > run.amount()) || hasUnexpected((Container) cargo, plan)) {
                vehicles.forEach(FreightRuntime::brake);
                state.progress(order, run.reason("unexpected_cargo"));
                continue;
            }
            BlockPos at = cargo.getCurrentBlockPosOrRailBelow();
            // Until a route is cached the train stays braked, and a trace is attempted only on
            // 20-tick boundaries. When the trace succeeds, processing continues in the same tick
            // with the new cache.
            if (!PATHS.containsKey(plan.id())) {
                vehicles.forEach(FreightRuntime::brake);
                if (level.getGameTime() % 20L != 0L) continue;
                String path = path(level, plan, source, target);
                if (path != null) {
                    state.progress(order, run.reason(path));
                    continue;
                }
            }
            // Parked phases require the cargo cart on their stop rail; otherwise the train brakes
            // with park.
            if (Set.of("IDLE", "LOAD").contains(run.phase()) && !at.equals(source.rail())
                    || run.phase().equals("UNLOAD") && !at.equals(target.rail())) {
                vehicles.forEach(FreightRuntime::brake);
                state.progress(order, run.reason("park"));
                continue;
            }
            // Arrival switches phase on any tick, not just the 20-tick beat. UNLOAD starts with
            // amount and observed set to the goods aboard. The order is re-read so later progress
            // calls use the stored version.
            if (run.phase().equals("OUTBOUND") && at.equals(target.rail())) {
                run = run.phase("UNLOAD", goods, goods, "unloading"); state.progress(order, run);
                order = state.at(plan.id());
                level.playSound(null, cargo.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.3F, 0.8F);
            } else if (run.phase().equals("INBOUND") && at.equals(source.rail())) {
                run = run.phase("IDLE", 0, goods, "waiting"); state.progress(order, run);
                order = state.at(plan.id());
                level.playSound(null, cargo.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.3F, 1.2F);
            }
            // Uses the first furnace among the loaded cars in the plan's order.
            MinecartFurnace engine = vehicles.stream().filter(MinecartFurnace.class::isInstance).map(MinecartFurnace.class::cast).findFirst().orElse(null);
            if (engine == null) {
                state.progress(order, run.reason("train_build"));
                continue;
            }
            // Parked phases are always braked; only travelling phases drive the engine.
            boolean stationary = Set.of("IDLE", "LOAD", "UNLOAD").contains(run.phase());
            if (stationary) vehicles.forEach(FreightRuntime::brake);
            else {
                if (plan.train().stream().anyMatch(id -> ColonyCommit.entityLocked(level, id))) {
                    vehicles.forEach(FreightRuntime::brake);
                    state.progress(order, run.reason("checkpoint"));
                    continue;
                }
                // Stop the engine when any coupled pair drifts further apart than the configured gap.
                boolean stretched = false;
                for (AbstractMinecart vehicle : vehicles) {
                    for (UUID id : links.apply(vehicle).neighbours()) {
                        AbstractMinecart other = loaded.get(id);
                        // Compares squared distances. With a gap of 3, any pair more than 3 blocks
                        // apart (squared 9) counts; each pair is checked from both sides.
                        if (other != null && vehicle.distanceToSqr(other) > config.couplingGap() * config.couplingGap()) stretched = true;
                    }
                }
                if (stretched) {
                    // Only the engine is stopped here; the other cars are not braked.
                    engine.push = Vec3.ZERO;
                    engine.setDeltaMovement(Vec3.ZERO);
                    RailwayMotion.command(engine, 0D);
                    state.progress(order, run.reason("train_spacing"));
                    continue;
                }
                // A null direction means the engine is off the cached route and more than 8 blocks
                // from both stations.
                Vec3 direction = drivingDirection(engine, plan, run.phase(), source, target);
                if (direction == null) {
                    vehicles.forEach(FreightRuntime::brake);
                    state.progress(order, run.reason("access_or_track"));
                    continue;
                }
                engine.push = direction;
            }
            // Everything below runs once every 20 ticks.
            if (level.getGameTime() % 20L != 0L) continue;
            switch (run.phase()) {
                case "IDLE" -> {
                    if (!at.equals(source.rail())) { state.progress(order, run.reason("park")); continue; }
                    if (goods != 0) { state.progress(order, run.reason("unexpected_cargo")); continue; }
                    // Example: loader 40, reserve 8, goal 100 and destination 70 give available 32
                    // and needed 30. With batch 16 the batch is min(16, 30, 32) = 16.
                    int available = count((Container) level.getBlockEntity(plan.loader()), plan) - plan.reserve();
                    int needed = plan.goal() - destinationStock(level, plan);
                    if (available <= 0 || needed <= 0) { state.progress(order, run.reason(needed <= 0 ? "stock_satisfied" : "source_reserve")); continue; }
                    int amount = Math.min(plan.batch(), Math.min(available, needed));
                    state.progress(order, run.phase("LOAD", amount, 0, "loading"));
                }
                case "LOAD" -> {
                    // LOAD waits while the loader hopper is disabled by redstone or lacks electric
                    // supply.
                    if (!level.getBlockState(plan.loader()).getValue(HopperBlock.ENABLED)) { state.progress(order, run.reason("source_signal")); continue; }
                    if (!ElectricService.supplied(level, plan.loader(), ElectricService.config().hopperPower())) { state.progress(order, run.reason("source_supply")); continue; }
                    // Loading time grows by 20 per check and is capped at 24000.
                    int work = Math.min(24000, run.workTicks() + 20);
                    // Wait for the full batch; a partial load departs only after partialLoadTicks.
                    if (goods < run.amount() && (goods <= 0 || work < config.partialLoadTicks())) {
                        state.progress(order, new FreightState.Run(run.phase(), run.paused(), run.amount(),
                                goods, work, run.trip(), run.delivered(), goods == 0 ? "loading" : "loading_partial", run.revision()));
                        continue;
                    }
                    String blocked = departure(level, plan, source, target, engine, true);
                    if (blocked != null) { state.progress(order, new FreightState.Run(run.phase(), run.paused(), run.amount(), goods, work, run.trip(), run.delivered(), blocked, run.revision())); continue; }
                    // Departing sets amount and observed to the goods actually loaded, resets work
                    // and counts a trip capped at 1,000,000,000. It also bumps the revision, so
                    // pause or cancel requests from an older view fail.
                    state.progress(order, new FreightState.Run("OUTBOUND", false, goods, goods, 0, Math.min(1_000_000_000L, run.trip() + 1L), run.delivered(), "travelling", run.revision() + 1L));
                }
                case "UNLOAD" -> {
                    // The signal, supply and space checks apply only while goods remain aboard.
                    if (goods > 0 && !level.getBlockState(plan.unloader()).getValue(HopperBlock.ENABLED)) { state.progress(order, run.reason("destination_signal")); continue; }
                    if (goods > 0 && !ElectricService.supplied(level, plan.unloader(), ElectricService.config().hopperPower())) { state.progress(order, run.reason("destination_supply")); continue; }
                    if (goods > 0 && !space((Container) level.getBlockEntity(plan.unloader()), plan)) { state.progress(order, run.reason("destination_full")); continue; }
                    // Goods can only fall during UNLOAD, so a rise means foreign cargo.
                    if (goods > run.observed()) { state.progress(order, run.reason("unexpected_cargo")); continue; }
                    // Delivered grows by what left since the last check. For example, observed 16
                    // and goods 6 add 10. The total is capped at 1,000,000,000.
                    long delivered = Math.min(1_000_000_000L, run.delivered() + run.observed() - goods);
                    run = new FreightState.Run(run.phase(), run.paused(), run.amount(), goods,
                            run.workTicks(), run.trip(), delivered, goods == 0 ? "return_ready" : "unloading", run.revision());
                    if (goods == 0) {
                        String blocked = departure(level, plan, source, target, engine, false);
                        // An emptied cart turns INBOUND only if departure succeeds; otherwise the
                        // blocking reason is recorded and the cart stays in UNLOAD.
                        if (blocked == null) run = run.phase("INBOUND", 0, 0, "returning");
                        else run = run.reason(blocked);
                    }
                    state.progress(order, run);
                    FreightState.Order accepted = state.at(plan.id());
                    // Campaign credit is given only when delivered rose and the stored run is
                    // exactly the run just written.
                    if (delivered > order.run().delivered() && accepted != null && accepted.run().equals(run)) TradeRouteCampaign.delivered(level, plan, delivered);
                }
                // Travelling phases only refresh their reason on the beat; their arrival is
                // handled earlier in the tick.
                default -> state.progress(order, run.reason(run.phase().equals("OUTBOUND") ? "travelling" : "returning"));
            }
        }
    }

    // Follows the cached route; near a station without a route entry, heads along the station's exit rail.
    private static Vec3 drivingDirection(MinecartFurnace engine, FreightState.Plan plan, String phase,
                                         StationState.Station source, StationState.Station target) {
        boolean out = phase.equals("OUTBOUND");
        BlockPos here = engine.getCurrentBlockPosOrRailBelow();
        BlockPos next = (out ? OUT : BACK).getOrDefault(plan.id(), Map.of()).get(here);
        // Produces a horizontal unit vector; for example, a next rail one block east gives (1, 0,
        // 0).
        if (next != null) return new Vec3(next.getX() - here.getX(), 0D, next.getZ() - here.getZ()).normalize();
        BlockPos from, to;
        // Within 8 blocks of a station, the direction follows the line between the station rail
        // and its exit. Outbound heads away from the source and into the target, and inbound does
        // the reverse.
        if (here.distSqr(source.rail()) <= 64D) {
            from = out ? source.rail() : plan.sourceExit();
            to = out ? plan.sourceExit() : source.rail();
        } else if (here.distSqr(target.rail()) <= 64D) {
            from = out ? plan.destinationExit() : target.rail();
            to = out ? target.rail() : plan.destinationExit();
        } else return null;
        return new Vec3(to.getX() - from.getX(), 0D, to.getZ() - from.getZ()).normalize();
    }

    /**
     * True as soon as any non-empty slot holds something the plan does not match.
     */
    private static boolean hasUnexpected(Container inventory, FreightState.Plan plan) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty() && !plan.matches(inventory.getItem(slot))) return true;
        }
        return false;
    }

    /**
     * True if any slot is empty, or holds a matching stack below the smaller of the item's and the
     * container's stack limit.
     */
    private static boolean space(Container inventory, FreightState.Plan plan) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty() || plan.matches(stack)
                    && stack.getCount() < Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize(stack))) return true;
        }
        return false;
    }

    /**
     * Returns the first blocking reason, or null. The checks are colony lock, fuel, the stop rail
     * being powered and supplied with at least 1, and the route. On null the engine's push is also
     * set toward the stop's exit rail, so a successful call changes the engine.
     */
    private static String departure(ServerLevel level, FreightState.Plan plan, StationState.Station source,
                                    StationState.Station target, MinecartFurnace engine, boolean out) {
        if (plan.train().stream().anyMatch(id -> ColonyCommit.entityLocked(level, id))) return "checkpoint";
        if (!FUEL.getOrDefault(level, cart -> false).test(engine)) return "fuel_missing";
        StationState.Station stop = out ? source : target;
        BlockState state = level.getBlockState(stop.rail());
        if (!state.hasProperty(PoweredRailBlock.POWERED) || !state.getValue(PoweredRailBlock.POWERED)
                || !ElectricService.supplied(level, stop.rail(), 1)) return "rail_supply";
        // Usually answered from the cache; a fresh trace can still block departure.
        String checked = path(level, plan, source, target);
        if (checked != null) return checked;
        BlockPos next = out ? plan.sourceExit() : plan.destinationExit();
        Vec3 direction = new Vec3(next.getX() - stop.rail().getX(), 0D, next.getZ() - stop.rail().getZ()).normalize();
        engine.push = direction;
        return null;
    }

    // Re-traces the route at most once per 20 ticks and caches the rail set with forward and backward steps.
    private static String path(ServerLevel level, FreightState.Plan plan,
                               StationState.Station source, StationState.Station target) {
        long now = level.getGameTime();
        // A cached route is reused while its expiry tick has not passed; otherwise the route is
        // traced again.
        if (CHECKED.getOrDefault(plan.id(), Long.MIN_VALUE) >= now && PATHS.containsKey(plan.id())) return null;
        RailNetwork.Trace trace = RailNetwork.trace(level, source.rail(), target.rail());
        if (trace.result() != RailNetwork.Result.CONNECTED) return "track." + trace.result().name().toLowerCase(Locale.ROOT);
        // A re-trace must leave and arrive through the exits recorded when the order was created.
        if (trace.rails().size() < 2 || !trace.rails().get(1).equals(plan.sourceExit())
                || !trace.rails().get(trace.rails().size() - 2).equals(plan.destinationExit())) return "station_changed";
        for (int index = 0; index < trace.rails().size(); index++) {
            BlockPos pos = trace.rails().get(index);
            if (!allowed(level, pos, plan.owner()) || (index > 0
                    && !CityProtection.crossing(level, trace.rails().get(index - 1), pos))) return "denied";
        }
        // The caches are written only after every rail passes, so a refused trace leaves the
        // previous caches in place.
        PATHS.put(plan.id(), Set.copyOf(trace.rails()));
        HashMap<BlockPos, BlockPos> out = new HashMap<>();
        HashMap<BlockPos, BlockPos> back = new HashMap<>();
        // Example for trace A, B, C: OUT maps A to B and B to C, and BACK maps B to A and C to B.
        for (int index = 1; index < trace.rails().size(); index++) {
            out.put(trace.rails().get(index - 1), trace.rails().get(index));
            back.put(trace.rails().get(index), trace.rails().get(index - 1));
        }
        OUT.put(plan.id(), Map.copyOf(out));
        BACK.put(plan.id(), Map.copyOf(back));
        CHECKED.put(plan.id(), now + 20L);
        return null;
    }
    // Records the refusal for diagnostics (oldest entry evicted at 1024) and always refuses.
    private static boolean denied(AbstractMinecart cart,String code,BlockPos pos,Vec3 requested) {
        // Only requests with horizontal motion are recorded; purely vertical ones are refused
        // silently.
        if(requested.horizontalDistanceSqr()>1.0E-6){
            long now=cart.level().getGameTime(); MotionFailure old=MOTION.get(cart.getUUID());
            // A new record starts when the code or position changes, or when more than 40 ticks
            // have passed since the last; otherwise the existing record is extended.
            if(old==null||!old.code.equals(code)||!old.pos.equals(pos)||now-old.last>40){
                if(MOTION.size()>=1024) MOTION.remove(MOTION.keySet().iterator().next());
                MOTION.put(cart.getUUID(),new MotionFailure(code,pos,now,requested));
            } else {old.last=now;old.requested=requested;}
        }
        return false;
    }
    public static String movementDiagnostic(Entity cart){
        // Returns an empty string when nothing is recorded or the record is older than 40 ticks;
        // otherwise it joins code, position, first and last tick, and the requested vector.
        MotionFailure f=MOTION.get(cart.getUUID());
        return f==null||cart.level().getGameTime()-f.last>40?"":f.code+" @ "+f.pos.toShortString()+" first="+
                f.first+" last="+f.last+" requested="+f.requested;
    }
    public static boolean movementAllowed(AbstractMinecart cart, Vec3 movement) {
        // Client-side movement is always allowed; with state missing, all movement is refused.
        if (!(cart.level() instanceof ServerLevel level)) return true;
        FreightState state = state(level.getServer());
        if (state == null) return false;
        FreightState.Order order = state.forCart(cart.getUUID());
        // Carts without an order move freely; order carts move only while travelling, unlocked and
        // enabled.
        if (order == null) return true;
        FreightState.Plan plan = order.plan();
        if (plan.train().stream().anyMatch(id -> ColonyCommit.entityLocked(level, id))) return false;
        if (order.run().paused() || !Set.of("OUTBOUND", "INBOUND").contains(order.run().phase())
                || FreightConfig.get(level.getServer()).filter(FreightConfig::enabled).isEmpty()) return false;
        Set<BlockPos> path = PATHS.get(plan.id());
        StationState.Station source = StationState.get(level.getServer()).at(plan.source());
        StationState.Station destination = StationState.get(level.getServer()).at(plan.destination());
        // Missing route cache or stations refuse the move as path_pending, which also covers the
        // window before path() first succeeds.
        if (path == null || source == null || destination == null) return denied(cart,"path_pending",cart.blockPosition(),movement);
        // Any single movement longer than 4 blocks (squared length 16) is refused outright.
        if (movement.lengthSqr() > 16D) return denied(cart,"movement_limit",cart.blockPosition(),movement);
        // Sample the movement in half-block steps; every sampled rail must be loaded, permitted and on the route.
        BlockPos previous = cart.getCurrentBlockPosOrRailBelow();
        // Example: a movement of length 1.3 gives ceil(2.6) = 3 steps, sampling the start, one
        // third, two thirds and the full move.
        int steps = Math.max(1, (int) Math.ceil(movement.length() * 2D));
        for (int step = 0; step <= steps; step++) {
            BlockPos pos = BlockPos.containing(cart.position().add(movement.scale((double) step / steps)));
            if (!StationService.simulated(level, pos)) return denied(cart,"unloaded",pos,movement);
            // When the sampled block is not a rail, the block below is tested instead.
            if (!BaseRailBlock.isRail(level, pos)) pos = pos.below();
            if (!StationService.simulated(level, pos)) return denied(cart,"unloaded",pos,movement);
            if (!BaseRailBlock.isRail(level, pos)) return denied(cart,"rail_missing",pos,movement);
            if (!allowed(level, pos, plan.owner())) return denied(cart,"permission",pos,movement);
            if (!CityProtection.crossing(level, previous, pos)) return denied(cart,"boundary",pos,movement);
            // Rails off the route are still allowed within 8 blocks of either station.
            if (!path.contains(pos) && pos.distSqr(source.rail()) > 64D
                    && pos.distSqr(destination.rail()) > 64D) return denied(cart,"route",pos,movement);
            previous = pos;
        }
        return true;
    }

// Shortens the cargo cart's movement so it stops on the rail of the station it is heading for.
public static Vec3 motion(AbstractMinecart cart, Vec3 requested) {
    // A refused move keeps only its vertical component, so the cart can still fall or settle.
    if(!movementAllowed(cart,requested))
        return new Vec3(0D,requested.y,0D);
    if(!(cart.level() instanceof ServerLevel level)||requested.horizontalDistanceSqr()<1.0E-6) return requested;
    FreightState state=state(level.getServer());
    FreightState.Order order=state==null?null:state.forCart(cart.getUUID());
    // Only the cargo cart is shortened; other cars keep the requested movement.
    if(order==null||!order.plan().cargo().equals(cart.getUUID())) return requested;
    GlobalPos id=order.run().phase().equals("OUTBOUND")?order.plan().destination():
            order.run().phase().equals("INBOUND")?order.plan().source():null;
    StationState.Station station=id==null?null:StationState.get(level.getServer()).at(id);
    if(station==null) return requested;
    // The stop box is the station rail block shrunk by 0.05 on every side. A cart that starts
    // inside it is held in place.
    AABB box=new AABB(station.rail()).deflate(0.05D); Vec3 start=cart.position();
    if(box.contains(start)) return new Vec3(0D,requested.y,0D);
    Optional<Vec3> hit=box.clip(start,start.add(requested));
    if(hit.isEmpty()) return requested;
    // Example: hitting the box 1.2 along a 2.0 move gives (1.2 + 0.05) / 2.0 = 0.625 of the move,
    // ending 0.05 inside the box.
    double portion=Math.min(1D,(start.distanceTo(hit.get())+0.05D)/requested.length());
    return requested.scale(portion);
}

    public static boolean fuelAllowed(Entity entity, ServerPlayer player) {
        // Only a furnace cart of an order may be fuelled, and only by its owner holding coal or
        // charcoal on allowed ground while no colony lock applies.
        if (!(entity instanceof MinecartFurnace) || !(entity.level() instanceof ServerLevel level)) return false;
        if (ColonyCommit.entityLocked(level, entity.getUUID())) return false;
        FreightState state = state(level.getServer());
        FreightState.Order order = state == null ? null : state.forCart(entity.getUUID());
        return order != null && order.plan().owner().equals(player.getUUID())
                && allowed(level, entity.blockPosition(), player.getUUID())
                && (player.getMainHandItem().is(Items.COAL) || player.getMainHandItem().is(Items.CHARCOAL));
    }

    public static void inspect(Entity entity, ServerPlayer player) {
        FreightState state = state(player.level().getServer());
        FreightState.Order order = state == null ? null : state.forCart(entity.getUUID());
        // Non-owners, carts without an order and disallowed ground get the authority message.
        // Owners see the phase and reason through keys built from the lower-cased phase and the
        // raw reason.
        player.sendOverlayMessage(order == null || !order.plan().owner().equals(player.getUUID())
                || !allowed(player.level(), entity.blockPosition(), player.getUUID()) ? text("authority")
                : text("inspection", text("phase." + order.run().phase().toLowerCase(Locale.ROOT)),
                text("reason." + order.run().reason())));
    }

    private static void brake(AbstractMinecart cart) {
        // Clears velocity and commands zero speed; the furnace push itself is left unchanged.
        cart.setDeltaMovement(Vec3.ZERO); RailwayMotion.command(cart, 0D);
    }
}
