/*
 * Keeps the world's rail freight orders as saved server data, each Order pairing a fixed Plan with
 * a changing Run of progress. A LinkedHashMap holds orders by id, and two indexes map every train
 * cart and every loader or unloader position back to its order id, so one cart or dock serves only
 * one order. Only the order list is written to disk. Loading replays each order through add, which
 * rebuilds both indexes and rejects conflicts. Callers read an Order and pass that same instance
 * back to progress or remove, which ignore it if the stored order has since been replaced.
 */
package dev.braritec.rpg.industry.rail;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class FreightState extends SavedData {
    /**
     * Cap on stored orders across all owners; add refuses the 129th.
     */
    public static final int MAX_ORDERS = 128;
    /**
     * Per-owner order limit in add, and also the largest train a Plan accepts.
     */
    public static final int MAX_OWNED = 8;
    /**
     * Fixed route and train setup of one order; the constructor normalises positions and copies,
     * then rejects any plan breaking its physical rules, so every Plan that exists is valid.
     */
    public record Plan(
            UUID id,
            UUID owner,
            GlobalPos source,
            GlobalPos destination,
            BlockPos loader,
            BlockPos unloader,
            UUID cargo,
            List<UUID> train,
            ItemStack filter,
            int batch,
            int reserve,
            int goal,
            BlockPos sourceExit,
            BlockPos destinationExit
    ) {
        /**
         * Ranges here match the constructor's checks, so such values are refused while decoding;
         * the dimension, distance and cart rules are left to the constructor.
         */
        static final Codec<Plan> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Plan::id),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Plan::owner),
                GlobalPos.CODEC.fieldOf("source").forGetter(Plan::source),
                GlobalPos.CODEC.fieldOf("destination").forGetter(Plan::destination),
                BlockPos.CODEC.fieldOf("loader").forGetter(Plan::loader),
                BlockPos.CODEC.fieldOf("unloader").forGetter(Plan::unloader),
                UUIDUtil.CODEC.fieldOf("cargo").forGetter(Plan::cargo),
                UUIDUtil.CODEC.listOf(2, MAX_OWNED).fieldOf("train").forGetter(Plan::train),
                ItemStack.CODEC.fieldOf("filter").forGetter(Plan::filter),
                Codec.intRange(1, 64).fieldOf("batch").forGetter(Plan::batch),
                Codec.intRange(0, 64).fieldOf("reserve").forGetter(Plan::reserve),
                Codec.intRange(1, 320).fieldOf("goal").forGetter(Plan::goal),
                BlockPos.CODEC.fieldOf("source_exit").forGetter(Plan::sourceExit),
                BlockPos.CODEC.fieldOf("destination_exit").forGetter(Plan::destinationExit)
        ).apply(i, Plan::new));

        public Plan {
            // Freezing positions with immutable() keeps a mutable BlockPos passed in from changing
            // the plan later.
            loader = loader.immutable();
            unloader = unloader.immutable();
            sourceExit = sourceExit.immutable();
            destinationExit = destinationExit.immutable();
            train = List.copyOf(train);
            // The filter keeps a single item, so only item type and components matter.
            filter = filter.copyWithCount(1);
            // Example of the dock rule: a loader 6 east and 8 north of the source gives 36 + 64 =
            // 100 and passes, while 7 and 8 gives 113 and fails; trains need 2 to 8 distinct carts
            // including the cargo cart.
            if (
                    source.equals(destination) || !source.dimension().equals(destination.dimension())
                            || filter.isEmpty() || train.size() < 2 || train.size() > MAX_OWNED
                            || new HashSet<>(train).size() != train.size() || !train.contains(cargo)
                            || loader.distSqr(source.pos()) > 100D || unloader.distSqr(destination.pos()) > 100D
                            || batch < 1 || batch > 64 || reserve < 0 || reserve > 64
                            || goal < 1 || goal > 320
            ) throw new IllegalArgumentException("Invalid physical freight plan");
        }

        /**
         * Returns a fresh copy so callers cannot alter the stored filter stack.
         */
        public ItemStack filter() {
            return filter.copy();
        }

        /**
         * Compares item and components only, so a stack of 40 matches the one-item filter; empty
         * candidates never match.
         */
        public boolean matches(ItemStack candidate) {
            return !candidate.isEmpty() && ItemStack.isSameItemSameComponents(filter, candidate);
        }
    }

    public record Run(
            String phase,
            boolean paused,
            int amount,
            int observed,
            int workTicks,
            long trip,
            long delivered,
            String reason,
            long revision
    ) {
        public static final Set<String> PHASES = Set.of("IDLE", "LOAD", "OUTBOUND", "UNLOAD", "INBOUND");
        /**
         * Phase and reason decode as plain strings; the constructor then enforces the phase set
         * and the 64-character reason limit.
         */
        static final Codec<Run> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("phase").forGetter(Run::phase),
                Codec.BOOL.fieldOf("paused").forGetter(Run::paused),
                Codec.intRange(0, 64).fieldOf("amount").forGetter(Run::amount),
                Codec.intRange(0, 64).fieldOf("observed").forGetter(Run::observed),
                Codec.intRange(0, 24000).fieldOf("work_ticks").forGetter(Run::workTicks),
                boundedLong(1_000_000_000L).fieldOf("trip").forGetter(Run::trip),
                boundedLong(1_000_000_000L).fieldOf("delivered").forGetter(Run::delivered),
                Codec.STRING.fieldOf("reason").forGetter(Run::reason),
                boundedLong(Long.MAX_VALUE).fieldOf("revision").forGetter(Run::revision)
        ).apply(i, Run::new));

        public Run {
            if (!PHASES.contains(phase) || reason.length() > 64 || amount < 0 || amount > 64
                    || observed < 0 || observed > 64 || workTicks < 0 || workTicks > 24_000
                    || trip < 0L || delivered < 0L || revision < 0L)
                throw new IllegalArgumentException("Invalid freight progress");
        }

        public static Run initial() {
            return new Run("IDLE", false, 0, 0, 0, 0L, 0L, "waiting", 0L);
        }

        /**
         * Changes only the reason text and leaves revision unchanged, unlike pause and phase.
         */
        public Run reason(String value) {
            return new Run(phase, paused, amount, observed, workTicks, trip, delivered, value, revision);
        }

        /**
         * Pausing sets the reason to paused and unpausing to waiting, replacing any earlier
         * reason.
         */
        public Run pause(boolean value) {
            return new Run(phase, value, amount, observed, workTicks, trip, delivered,
                    value ? "paused" : "waiting", revision + 1L);
        }

        /**
         * Entering a phase sets new amount and observed counts and resets workTicks to zero; trip
         * and delivered carry over.
         */
        public Run phase(String value, int load, int seen, String why) {
            return new Run(value, paused, load, seen, 0, trip, delivered, why, revision + 1L);
        }
    }

    public record Order(Plan plan, Run run) {
        static final Codec<Order> CODEC = RecordCodecBuilder.create(i -> i.group(
                Plan.CODEC.fieldOf("plan").forGetter(Order::plan),
                Run.CODEC.fieldOf("run").forGetter(Order::run)
        ).apply(i, Order::new));
    }

    /**
     * Long codec that fails decoding for negatives or values above max.
     */
    private static Codec<Long> boundedLong(long max) {
        return Codec.LONG.validate(n -> n < 0L || n > max
                ? DataResult.error(() -> "Invalid freight counter") : DataResult.success(n));
    }

    /**
     * Insertion order is kept, so all() and the saved list follow the order of adding.
     */
    private final Map<UUID, Order> orders = new LinkedHashMap<>();
    private final Map<UUID, UUID> carts = new HashMap<>();
    private final Map<GlobalPos, UUID> docks = new HashMap<>();

    /**
     * Schema must be exactly 1 on load; the indexes are not saved because the private constructor
     * rebuilds them.
     */
    private static final Codec<FreightState> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.intRange(1, 1).fieldOf("schema").forGetter(s -> 1),
                    Order.CODEC.listOf(0, MAX_ORDERS).fieldOf("orders").forGetter(s -> List.copyOf(s.orders.values()))
            ).apply(i, (version, values) -> new FreightState(values)));

    private static final SavedDataType<FreightState> TYPE = new SavedDataType<>(
            Identifier.parse("braritec_rpg:rail_freight"), FreightState::new, CODEC, null);

    public FreightState() {}

    /**
     * Any duplicate id, shared cart or dock, or over-limit count among saved orders aborts loading
     * with an exception.
     */
    private FreightState(List<Order> values) {
        for (Order value : values) if (!add(value))
            throw new IllegalArgumentException("Conflicting saved freight reservations");
    }

    /**
     * Only when nothing was loaded is the data file checked, and a new empty state is created
     * solely when no file exists.
     */
    public static FreightState get(MinecraftServer server) {
        SavedDataStorage storage = server.getDataStorage();
        FreightState state = storage.get(TYPE);
        if (state != null) return state;
        // A file that failed to load must not be overwritten by a fresh, empty state.
        try {
            // getDataFile is private in SavedDataStorage, so it is reached by reflection with the
            // same id as TYPE; if that fails the call stops rather than creating a fresh state.
            Method file = SavedDataStorage.class.getDeclaredMethod("getDataFile", Identifier.class);
            file.setAccessible(true);
            if (Files.exists((Path) file.invoke(storage, Identifier.parse("braritec_rpg:rail_freight"))))
                throw new IllegalStateException("Unreadable freight orders retained; automatic dispatch paused");
        } catch (ReflectiveOperationException noPath) {
            throw new IllegalStateException("Cannot establish freight recovery path", noPath);
        }
        return storage.computeIfAbsent(TYPE);
    }

    public Collection<Order> all() {
        return List.copyOf(orders.values());
    }

    public Order at(UUID id) {
        return orders.get(id);
    }

    /**
     * An unknown cart gives a null id, and the lookup then returns null.
     */
    public Order forCart(UUID id) {
        return orders.get(carts.get(id));
    }

    public Order forDock(GlobalPos pos) {
        return orders.get(docks.get(pos));
    }

    /**
     * Reserves the id, every cart and both docks, or changes nothing and returns false. Plans
     * always share one dimension, so the source dimension serves both docks. Example: an owner
     * already holding 8 orders, or a plan whose unloader is another order's loader, is refused.
     */
    public boolean add(Order order) {
        Plan p = order.plan();
        GlobalPos loaderPos = GlobalPos.of(p.source().dimension(), p.loader());
        GlobalPos unloaderPos = GlobalPos.of(p.source().dimension(), p.unloader());
        if (
                orders.size() >= MAX_ORDERS || orders.containsKey(p.id())
                        || orders.values().stream().filter(o -> o.plan().owner().equals(p.owner())).count() >= MAX_OWNED
                        || loaderPos.equals(unloaderPos) || docks.containsKey(loaderPos)
                        || docks.containsKey(unloaderPos) || p.train().stream().anyMatch(carts::containsKey)
        ) return false;
        orders.put(p.id(), order);
        p.train().forEach(id -> carts.put(id, p.id()));
        docks.put(loaderPos, p.id());
        docks.put(unloaderPos, p.id());
        setDirty();
        return true;
    }

    /**
     * Compare-and-set by identity: the run is replaced only while the stored order is the very
     * instance the caller holds, so work from a stale read cannot overwrite newer progress; an
     * unchanged run leaves the data clean.
     */
    public void progress(Order expected, Run run) {
        if (orders.get(expected.plan().id()) == expected && !expected.run().equals(run)) {
            orders.put(expected.plan().id(), new Order(expected.plan(), run));
            setDirty();
        }
    }

    public void remove(Order expected) {
        if (orders.get(expected.plan().id()) != expected) return;
        Plan p = expected.plan();
        orders.remove(p.id());
        // The two-argument removes clear index entries only while they still point at this order's
        // id.
        p.train().forEach(id -> carts.remove(id, p.id()));
        docks.remove(GlobalPos.of(p.source().dimension(), p.loader()), p.id());
        docks.remove(GlobalPos.of(p.source().dimension(), p.unloader()), p.id());
        setDirty();
    }
}
