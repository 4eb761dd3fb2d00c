/*
 * Keeps track of player-built rail stations, each made of a lectern desk, one platform rail and
 * one named sign close to the desk. register and the click handler create, open and edit stations,
 * which are stored in StationState. observe receives the level's loaded minecarts and refreshes a
 * per-station Signal; it needs to run every tick, because a Signal resets whenever a tick is
 * skipped. Every 20 ticks it also reports progress to riders who chose a destination. Signals,
 * chosen journeys and inspection throttles live only in weak in-memory maps keyed by level or
 * player, so they are relearned from scratch after a restart.
 */
package dev.braritec.rpg.industry.rail;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.electric.ElectricCatalog;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.railway.CopperRailBlock;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Platform readiness, station registration and pulse learning. */
public final class StationService {
    /**
     * Timing learned for one station's platform rail. All long fields are game ticks, and -1 means
     * unknown. period is set only once two successive gaps between rising power edges agree within
     * 2 ticks, so at least three pulses are needed.
     */
    public static final class Signal {
        public long pulse = -1, interval = -1, period = -1, arrival = -1, departure = -1, tick = -1;
        public boolean powered; public int carts; public Set<UUID> present = Set.of();
        void update(long now, boolean poweredNow, Set<UUID> current, Map<UUID, AbstractMinecart> loaded) {
            // A gap since the last update means the history is stale, so the timings are cleared.
            // Carts already on the rail are taken as present and are not counted as arrivals.
            if (tick != now - 1) { pulse = interval = period = arrival = departure = -1; present = Set.copyOf(current); }
            else {
                if (poweredNow && !powered) {
                    long measured = pulse < 0 ? -1 : now - pulse;
                    // Example: rising edges at 100, 200 and 301 first give interval 100 with no
                    // period, then measured 101, which is within 2 of 100 and inside 10..12000, so
                    // period becomes 101. An irregular gap resets period to -1 until two gaps
                    // agree again.
                    period = measured >= 10 && measured <= 12000 && interval >= 0 && Math.abs(measured - interval) <= 2 ? measured : -1;
                    interval = measured; pulse = now;
                }
                if (current.stream().anyMatch(car -> !present.contains(car))) arrival = now;
                // A cart counts as departed only while it is still in the loaded map and on rails,
                // so destroyed or unloaded carts never register as departures.
                if (present.stream().anyMatch(car -> !current.contains(car) && loaded.containsKey(car) && loaded.get(car).isOnRails())) departure = now;
            }
            powered = poweredNow; carts = current.size(); present = Set.copyOf(current); tick = now;
        }
        /**
         * Seconds until the next expected pulse, rounded up. For example, pulse 100, period 101
         * and now 150 give (51 + 19) / 20 = 3. The result stays at 0 once the pulse is overdue,
         * and is -1 while no period is learned.
         */
        public long countdown(long now) { return period < 0 ? -1 : Math.max(0, (pulse + period - now + 19) / 20); }
        /**
         * True once more than 2 ticks have passed beyond the expected pulse, which is the same
         * tolerance that learning uses.
         */
        public boolean late(long now) { return period > 0 && now > pulse + period + 2; }
    }
    /**
     * Per-level signals keyed by desk position. An entry is dropped when its station is removed,
     * re-registered or stops being ready.
     */
    private static final Map<ServerLevel, Map<GlobalPos, Signal>> LIVE = new WeakHashMap<>();
    /**
     * The destination each player chose. It is cleared on arrival, on cancel, or when that station
     * no longer exists.
     */
    private static final Map<ServerPlayer, GlobalPos> JOURNEYS = new WeakHashMap<>();
    /**
     * Game tick of each player's last inspect run, used by its throttle.
     */
    private static final Map<ServerPlayer, Long> INSPECTIONS = new WeakHashMap<>();

    public static MutableComponent text(String key, Object... args) { return Component.translatable("station.braritec_rpg." + key, args); }
    public static StationState state(ServerPlayer player) { return StationState.get(player.level().getServer()); }
    public static boolean available(ServerPlayer player) { return player.isAlive() && !player.isSpectator() && !ClassArena.activityLocked(player); }
    /**
     * Takes the station name from the first front line of the sign, stripped of surrounding
     * whitespace. It returns empty, which callers treat as no valid name, when the front text has
     * click commands in either variant, exceeds 24 code points, or contains control characters.
     */
    private static String signName(SignBlockEntity sign) {
        SignText text = sign.getText(SignTextSlot.FRONT);
        if (text.hasAnyClickCommands(false) || text.hasAnyClickCommands(true)) return "";
        String name = text.getMessages(false).getFirst().getString().strip();
        return name.codePointCount(0, name.length()) <= 24 && name.codePoints().noneMatch(Character::isISOControl) ? name : "";
    }
    /**
     * A position counts only when its chunk is loaded and block ticking runs there, so blocks in
     * loaded but non-ticking chunks are treated as unavailable.
     */
    static boolean simulated(ServerLevel level, BlockPos pos) { return level.hasChunkAt(pos) && level.shouldTickBlocksAt(ChunkPos.pack(pos)); }
    /**
     * A platform rail is either a copper rail in mode 0 or a vanilla powered rail, and it only
     * counts where the chunk is simulated.
     */
    public static boolean platform(ServerLevel level, BlockPos pos) {
        if (!simulated(level, pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof CopperRailBlock ? state.getValue(CopperRailBlock.MODE) == 0 : state.is(Blocks.POWERED_RAIL);
    }
    /**
     * Returns unloaded when the level is not the desk's dimension or any of the three blocks is
     * not simulated. Otherwise it returns ready only if the lectern, the platform rail and a sign
     * still showing the exact registered name are all in place, and broken if not. observe
     * compares against the exact string ready.
     */
    public static String condition(ServerLevel level, StationState.Station station) {
        if (!station.desk().dimension().equals(level.dimension()) || !simulated(level, station.desk().pos()) || !simulated(level, station.rail()) || !simulated(level, station.sign())) return "unloaded";
        return level.getBlockState(station.desk().pos()).is(Blocks.LECTERN)
                && platform(level, station.rail())
                && level.getBlockEntity(station.sign()) instanceof SignBlockEntity sign && signName(sign).equals(station.name()) ? "ready" : "broken";
    }
    /**
     * Editing requires the owner, alive and not locked, in the desk's dimension and within 8
     * blocks of the desk centre (64 squared). PetService must also grant access to the desk, rail
     * and sign.
     */
    public static boolean edit(ServerPlayer player, StationState.Station station) {
        return available(player) && station.owner().equals(player.getUUID()) && station.desk().dimension().equals(player.level().dimension())
                && station.desk().pos().distToCenterSqr(player.position()) <= 64 && PetService.access(player, station.desk().pos()) && PetService.access(player, station.rail()) && PetService.access(player, station.sign());
    }
    /**
     * Registers or re-registers the lectern at centre, and refuses a desk owned by another player.
     * Re-registration by the owner skips the global and per-owner limits and keeps the existing
     * destinations, while the rail, sign and name are rescanned.
     */
    public static boolean register(ServerPlayer player, BlockPos centre) {
        if (!available(player) || centre.distToCenterSqr(player.position()) > 64 || !PetService.access(player, centre) || !player.level().getBlockState(centre).is(Blocks.LECTERN))
            return fail(player, "denied");
        GlobalPos id = GlobalPos.of(player.level().dimension(), centre.immutable()); StationState.Station old = state(player).at(id);
        if (old != null && !old.owner().equals(player.getUUID())) return fail(player, "denied");
        if (old == null && (state(player).all().size() >= StationState.MAX_STATIONS || state(player).all().stream().filter(candidate -> candidate.owner().equals(player.getUUID())).count() >= StationState.MAX_OWNED)) return fail(player, "limit");
        List<BlockPos> rails = new ArrayList<>(), signs = new ArrayList<>();
        // Scans a 9x3x9 box around the desk. It needs exactly one platform rail and exactly one
        // validly named sign, so a second rail or sign makes the build ambiguous and it fails.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-4, -1, -4), centre.offset(4, 1, 4))) {
            if (!player.level().hasChunkAt(pos)) continue;
            if (platform(player.level(), pos)) rails.add(pos.immutable());
            if (player.level().getBlockEntity(pos) instanceof SignBlockEntity sign && !signName(sign).isEmpty()) signs.add(pos.immutable());
        }
        if (rails.size() != 1 || signs.size() != 1) return fail(player, "build");
        BlockPos rail = rails.getFirst(), signPos = signs.getFirst();
        if (!PetService.access(player, rail) || !PetService.access(player, signPos)) return fail(player, "denied");
        // Other stations in the same dimension must keep their rail at least 16 blocks away
        // (squared distance 256) and must not share the sign. The desk's own earlier entry is
        // skipped.
        for (StationState.Station candidate : state(player).all()) {
            if (!candidate.desk().equals(id) && candidate.desk().dimension().equals(id.dimension()) && (candidate.rail().distSqr(rail) < 256 || candidate.sign().equals(signPos))) return fail(player, "spacing");
        }
        StationState.Station station = new StationState.Station(id, rail, signPos, player.getUUID(), signName((SignBlockEntity) player.level().getBlockEntity(signPos)), old == null ? List.of() : old.destinations());
        // Dropping the live signal forces the pulse timing to be relearned, since the rail may
        // have changed.
        state(player).put(station); LIVE.computeIfAbsent(player.level(), level -> new HashMap<>()).remove(id);
        player.sendSystemMessage(text("registered", station.name())); open(player, id); return true;
    }
    /**
     * Handles main-hand clicks on stations and returns null when none of the interactions apply.
     * With the inspector and not sneaking, a desk or sign opens the freight sheet if edit allows.
     * With a brush, sneaking and a compass in the offhand, a lectern is registered. With a brush
     * and not sneaking, a desk or sign opens the station menu for a nearby player whom the
     * territory allows access. Once a station matches, SUCCESS is returned even when access is
     * refused.
     */
    public static InteractionResult block(ServerPlayer player, ItemStack held, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !player.level().hasChunkAt(hit.getBlockPos())) return null;
        if (held.is(ElectricCatalog.item("inspector")) && !player.isShiftKeyDown()) for (StationState.Station station : state(player).all()) if (station.desk().dimension().equals(player.level().dimension()) && (station.desk().pos().equals(hit.getBlockPos()) || station.sign().equals(hit.getBlockPos()))) {
            if (edit(player, station)) FreightSheet.open(player, station.desk()); else player.sendOverlayMessage(FreightRuntime.text("denied")); return InteractionResult.SUCCESS;
        }
        if (!held.is(net.minecraft.world.item.Items.BRUSH)) return null;
        BlockPos pos = hit.getBlockPos();
        if (player.isShiftKeyDown() && player.getOffhandItem().is(net.minecraft.world.item.Items.COMPASS)
                && player.level().getBlockState(pos).is(Blocks.LECTERN)) { register(player, pos); return InteractionResult.SUCCESS; }
        if (!player.isShiftKeyDown()) for (StationState.Station station : state(player).all()) if (station.desk().dimension().equals(player.level().dimension()) && (station.desk().pos().equals(pos) || station.sign().equals(pos))) {
            if (available(player) && pos.distToCenterSqr(player.position()) <= 64 && TerritoryCompatibility.allows(player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.ACCESS)) open(player, station.desk()); return InteractionResult.SUCCESS;
        }
        return null;
    }
    /**
     * The menu is built for this player and station, and nothing opens while the player is
     * unavailable.
     */
    public static void open(ServerPlayer player, GlobalPos station) { if (available(player)) player.openMenu(new net.minecraft.world.SimpleMenuProvider((id, inventory, owner) -> new StationMenu(id, inventory, player, station), text("title"))); }

    /**
     * Toggles a route: an existing destination is removed, otherwise it is added unless the list
     * already holds MAX_DESTINATIONS. Both stations must exist, differ and share a dimension, and
     * the player must be allowed to edit the source.
     */
    public static boolean destination(ServerPlayer player, GlobalPos source, GlobalPos destination) {
        StationState.Station from = state(player).at(source), to = state(player).at(destination);
        if (from == null || to == null || source.equals(destination) || !source.dimension().equals(destination.dimension()) || !edit(player, from)) return fail(player, "denied");
        List<GlobalPos> list = new ArrayList<>(from.destinations());
        if (!list.remove(destination)) { if (list.size() >= StationState.MAX_DESTINATIONS) return fail(player, "routes_full"); list.add(destination); }
        state(player).put(from.withDestinations(list)); return true;
    }
    public static boolean remove(ServerPlayer player, GlobalPos source) {
        StationState.Station station = state(player).at(source);
        if (station == null || !edit(player, station)) return fail(player, "denied");
        // StationState.remove also strips this station from every other station's routes.
        state(player).remove(source); LIVE.computeIfAbsent(player.level(), level -> new HashMap<>()).remove(source);
        return true;
    }
    /** Pathfinds between two stations' rails, at most once every 100 ticks per player; returns null while throttled. */
    public static RailNetwork.Result inspect(ServerPlayer player, StationState.Station from, StationState.Station to) {
        if (!available(player) || !from.desk().dimension().equals(player.level().dimension()) || !to.desk().dimension().equals(player.level().dimension())) return RailNetwork.Result.UNLOADED;
        long now = player.level().getGameTime();
        // The default of -100 lets the first call run even at tick 0. After a run at tick 0, calls
        // before tick 100 return null; at tick 100 the check 0 > 0 fails, so it runs again.
        if (INSPECTIONS.getOrDefault(player, -100L) > now - 100L) return null;
        INSPECTIONS.put(player, now); return RailNetwork.inspect(player.level(), from.rail(), to.rail());
    }
    /**
     * A player holds one destination at a time, so choosing again replaces the earlier one.
     */
    public static void choose(ServerPlayer player, GlobalPos station) { if (available(player) && state(player).at(station) != null) { JOURNEYS.put(player, station); player.sendSystemMessage(text("selected", state(player).at(station).name())); } }
    public static GlobalPos chosen(ServerPlayer player) { return JOURNEYS.get(player); }
    public static void cancel(ServerPlayer player) { JOURNEYS.remove(player); }
    /**
     * Returns the signal only if it was updated on this tick or the previous one, which hides a
     * stale signal from a station no longer being observed.
     */
    public static Signal signal(ServerLevel level, GlobalPos station) {
        Signal signal = LIVE.getOrDefault(level, Map.of()).get(station);
        return signal != null && level.getGameTime() - signal.tick <= 1 ? signal : null;
    }
    public static void observe(ServerLevel level, Map<UUID, AbstractMinecart> carts) {
        List<StationState.Station> stations = StationState.get(level.getServer()).all();
        Map<GlobalPos, Signal> live = LIVE.computeIfAbsent(level, ignored -> new HashMap<>());
        // Prunes signals whose desks are no longer registered in StationState.
        long now = level.getGameTime(); live.keySet().removeIf(station -> stations.stream().noneMatch(candidate -> candidate.desk().equals(station)));
        Map<BlockPos, Set<UUID>> occupancy = new HashMap<>();
        // Carts are grouped by the block they occupy, or the rail below it, so a station's
        // occupants are exactly the carts on its platform rail.
        for (AbstractMinecart cart : carts.values()) if (!cart.isRemoved()) occupancy.computeIfAbsent(cart.getCurrentBlockPosOrRailBelow().immutable(), ignored -> new HashSet<>()).add(cart.getUUID());
        for (StationState.Station station : stations) {
            // A station that is not ready loses its signal, so its timing starts over when it
            // becomes ready again.
            if (!condition(level, station).equals("ready")) { live.remove(station.desk()); continue; }
            Set<UUID> present = occupancy.getOrDefault(station.rail(), Set.of()); Signal signal = live.computeIfAbsent(station.desk(), ignored -> new Signal());
            signal.update(now, level.getBlockState(station.rail()).getValue(PoweredRailBlock.POWERED), present, carts);
        }
        // Journey messages go out every 20 ticks to this level's players who ride a minecart. A
        // journey whose station was deleted is dropped.
        if (now % 20 != 0) return;
        for (ServerPlayer player : level.players()) {
            GlobalPos destination = JOURNEYS.get(player); if (destination == null) continue;
            StationState.Station station = StationState.get(level.getServer()).at(destination);
            if (station == null) { JOURNEYS.remove(player); continue; }
            if (player.getVehicle() instanceof AbstractMinecart cart && destination.dimension().equals(level.dimension())) {
                // Arrival needs a ready station and the cart on its exact rail. Otherwise the
                // action bar shows the straight-line distance in blocks to the rail, truncated to
                // an int.
                if (condition(level, station).equals("ready") && cart.getCurrentBlockPosOrRailBelow().equals(station.rail())) { player.sendSystemMessage(text("arrived", station.name()), true); JOURNEYS.remove(player); }
                else player.sendSystemMessage(text("travelling", station.name(), (int) Math.sqrt(station.rail().distSqr(cart.blockPosition()))), true);
            }
        }
    }
    /**
     * Sends the translated failure message and returns false, so callers can return its result
     * directly.
     */
    private static boolean fail(ServerPlayer player, String key) { player.sendSystemMessage(text(key)); return false; }
    private StationService() { }
}
