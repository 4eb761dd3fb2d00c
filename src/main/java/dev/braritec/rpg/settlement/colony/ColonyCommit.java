/*
 * Runs colony edits as durable two-phase commits. begin checks a proposed town state and its
 * block, inventory and entity edits, encodes them as a compressed NBT receipt, and queues the file
 * write on a single writer thread for each server. tick later applies the receipt to the world
 * once its chunks are loaded and its preconditions hold, stamps chunk revision markers, writes
 * chunks and data storage, and deletes the receipt after storage synchronizes. While a receipt is
 * pending, the town is locked, and its positions, stores and entities are fenced through blocks,
 * communityCellFence and entityLocked. start reloads surviving receipts, stop drains them, and any
 * failure fences the town with recovery_blocked while the receipt file is kept.
 */
package dev.braritec.rpg.settlement.colony;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.building.community.CreationActivation;
import dev.braritec.rpg.building.community.CreationOwnership;
import dev.braritec.rpg.building.community.CreationPlacement;
import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.industry.linked.LinkedMachineEntity;
import dev.braritec.rpg.industry.turret.TurretCommit;
import dev.braritec.rpg.settlement.CivicBuildings;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.CivicSite;
import dev.braritec.rpg.settlement.CivicState;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state lives in static maps keyed by server. These are plain unsynchronized maps, so every
 * method except the writer-thread file tasks expects to run on the server thread.
 */
public final class ColonyCommit {
    /**
     * One block cell's expected prior state and target state. tick compares the live block against
     * both to tell untouched, already applied and conflicting cells apart.
     */
    public record Change(BlockPos pos, BlockState before, BlockState after) {
        public static final com.mojang.serialization.Codec<Change> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(Change::pos), BlockState.CODEC.fieldOf("before").forGetter(Change::before),
                BlockState.CODEC.fieldOf("after").forGetter(Change::after)).apply(i, Change::new));
    }

    /**
     * A whole-container snapshot compared and written slot by slot. A non-empty authority ties the
     * receipt to an electric or ferment block entity; otherwise whether it is applied is judged
     * only by the chunk revision marker.
     */
    public record InventoryChange(BlockPos pos, BlockState block, List<ItemStack> before, List<ItemStack> after, String authority) {
        public InventoryChange(BlockPos pos, BlockState block, List<ItemStack> before, List<ItemStack> after) {
            this(pos, block, before, after, "");
        }

        /**
         * Decoded receipts also pass through here, so a malformed file fails to parse instead of
         * producing an invalid record. The 54-slot cap matches the codec's listOf(0, 54).
         */
        public InventoryChange {
            pos = pos.immutable();
            before = List.copyOf(before);
            after = List.copyOf(after);
            if (before.size() != after.size() || before.size() > 54) {
                throw new IllegalArgumentException("Inventory receipt bounds");
            }
            // A non-empty authority must be a valid UUID
            if (!authority.isEmpty()) {
                // Called only for its IllegalArgumentException on an unparseable string; the
                // parsed value is discarded and the string is stored as given.
                UUID.fromString(authority);
            }
        }

        /**
         * The authority field is optional with a default of "", so receipts written without it
         * still decode, as the chunk-marker kind.
         */
        static final com.mojang.serialization.Codec<InventoryChange> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("pos").forGetter(InventoryChange::pos),
                BlockState.CODEC.fieldOf("block").forGetter(InventoryChange::block),
                ItemStack.OPTIONAL_CODEC.listOf(0, 54).fieldOf("before").forGetter(InventoryChange::before),
                ItemStack.OPTIONAL_CODEC.listOf(0, 54).fieldOf("after").forGetter(InventoryChange::after),
                com.mojang.serialization.Codec.STRING.optionalFieldOf("authority", "").forGetter(InventoryChange::authority))
                .apply(i, (pos, block, before, after, authority) -> new InventoryChange(pos, block, before, after, authority)));
    }

    /**
     * The action string selects the handler in tick: "rail_fuel" and "care" have their own
     * handlers, and every other action goes to ColonyProduction.
     */
    public record EntityChange(UUID entity, BlockPos pos, String action, String stamp, Optional<ColonyRailFuel.Transfer> fuel) {
        public EntityChange {
            pos = pos.immutable();
            // The payload must agree with the action both ways: "rail_fuel" without a transfer
            // throws, and so does "care" with one.
            if (action.equals("rail_fuel") != fuel.isPresent()) {
                throw new IllegalArgumentException("Entity receipt payload does not match action");
            }
        }

        public EntityChange(UUID entity, BlockPos pos, String action, String stamp) {
            this(entity, pos, action, stamp, Optional.empty());
        }

        static final com.mojang.serialization.Codec<EntityChange> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.core.UUIDUtil.CODEC.fieldOf("entity").forGetter(EntityChange::entity),
                BlockPos.CODEC.fieldOf("pos").forGetter(EntityChange::pos),
                com.mojang.serialization.Codec.STRING.fieldOf("action").forGetter(EntityChange::action),
                com.mojang.serialization.Codec.STRING.fieldOf("stamp").forGetter(EntityChange::stamp),
                ColonyRailFuel.Transfer.CODEC.optionalFieldOf("rail_fuel").forGetter(EntityChange::fuel))
                .apply(i, EntityChange::new));
    }

    /**
     * The complete receipt, both as stored on disk and as held in memory. begin always writes
     * schema 5; community activation and placement verification apply only to schema 5 or above.
     * before holds a copy of the original town, which abort restores; a receipt without it can
     * never be aborted.
     */
    private record Decision(int schema, String town, String dimension, ColonyTown after, List<Change> changes,
            List<InventoryChange> inventories, List<EntityChange> entities, Optional<ColonyTown> before) {
        /**
         * The list bounds mirror the limits begin enforces (32 changes, 3 inventories, 1 entity),
         * so a file that begin could not have produced fails to decode.
         */
        static final com.mojang.serialization.Codec<Decision> CODEC = RecordCodecBuilder.create(i -> i.group(
                com.mojang.serialization.Codec.intRange(1, 5).fieldOf("schema").forGetter(Decision::schema),
                com.mojang.serialization.Codec.STRING.fieldOf("town").forGetter(Decision::town),
                com.mojang.serialization.Codec.STRING.fieldOf("dimension").forGetter(Decision::dimension),
                ColonyTown.CODEC.fieldOf("after").forGetter(Decision::after),
                Change.CODEC.listOf(0, 32).fieldOf("changes").forGetter(Decision::changes),
                InventoryChange.CODEC.listOf(0, 3).optionalFieldOf("inventories", List.of()).forGetter(Decision::inventories),
                EntityChange.CODEC.listOf(0, 1).optionalFieldOf("entities", List.of()).forGetter(Decision::entities),
                ColonyTown.CODEC.optionalFieldOf("before").forGetter(Decision::before)).apply(i, Decision::new));
    }

    /**
     * In-memory tracking of one receipt. future is the async step currently outstanding: first the
     * file write, then, once applied is set, the chunk sync and file delete. tick removes the
     * entry only when applied is true and future has finished.
     */
    private static final class Pending {
        final Decision decision;
        final Path path;
        CompletableFuture<?> future;
        boolean applied;
        boolean activate;
        /**
         * A non-empty fault makes tick skip this entry for as long as it stays in memory.
         */
        String fault = "";
        /**
         * Shown by notice while the receipt waits. tick overwrites it with "observation",
         * "checkpoint", "authority" or "permission" depending on which precondition is unmet.
         */
        String waitReason = "checkpoint";

        Pending(Decision d, Path p, CompletableFuture<?> f) {
            decision = d;
            path = p;
            future = f;
        }
    }

    /**
     * Town name to receipt. begin refuses a town that already has one, so there is at most one per
     * town. LinkedHashMap makes tick process receipts in the order they were registered.
     */
    private static final Map<MinecraftServer, Map<String, Pending>> PENDING = new WeakHashMap<>();
    /**
     * Caches rebuilt lazily by blocks and communityCellFence. invalidateFences drops both whenever
     * PENDING changes, so they never outlive the receipt set they were built from.
     */
    private static final Map<MinecraftServer, Map<String, Set<BlockPos>>> BLOCK_LOCKS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<String, Set<BlockPos>>> COMMUNITY_LOCKS = new WeakHashMap<>();
    /**
     * A single thread per server keeps receipt writes and deletes in queue order, so a delete
     * queued after a write for the same path cannot overtake it.
     */
    private static final Map<MinecraftServer, ExecutorService> WRITERS = new WeakHashMap<>();
    /**
     * These counters are process-wide, shared across servers, and updated only by a successful
     * begin.
     */
    private static long commits;
    private static long prepareNanos;
    private static long maxPrepareNanos;
    private static final Logger LOG = LoggerFactory.getLogger("ForestColonyCommit");

    private ColonyCommit() { }

    private static Path directory(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("colonies/pending");
    }

    /**
     * The thread is a daemon, so an unfinished write does not keep the JVM alive; stop waits for
     * outstanding futures explicitly instead.
     */
    private static ExecutorService writer(MinecraftServer s) {
        return WRITERS.computeIfAbsent(s, k -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Forest-colony-checkpoint");
            t.setDaemon(true);
            return t;
        }));
    }

    /**
     * With no receipt the result is empty. A faulted receipt always reports the recovery key;
     * otherwise the current wait reason is used, for example "checkpoint_reason.observation" while
     * chunks are unloaded.
     */
    public static Component notice(MinecraftServer s, String town) {
        Pending p = PENDING.getOrDefault(s, Map.of()).get(town);
        return p == null ? Component.empty() : ColonyRuntime.text("checkpoint_reason." + (p.fault.isEmpty() ? p.waitReason : "recovery"));
    }

    /**
     * Faulted receipts stay in the map, so a fenced town stays locked until a restart reloads and
     * clears its receipt.
     */
    public static boolean locked(MinecraftServer s, String town) {
        return PENDING.getOrDefault(s, Map.of()).containsKey(town);
    }

    /**
     * Lets the catch block in tick record the fault "ledger_behind_chunks" instead of the generic
     * "checkpoint_failed".
     */
    private static final class OlderLedger extends IllegalStateException {
        OlderLedger() {
            super("Colony recovery ledger is older than its native chunk checkpoint");
        }
    }

    public static boolean ledgerBlocked(ColonyTown town) {
        return town != null && town.string("recovery_blocked").equals("ledger_behind_chunks");
    }

    /**
     * Only chunks that are already loaded are inspected (getChunkNow), so unloaded positions never
     * count as newer. The shift by 4 maps block to chunk coordinates and floors negatives: x = -1
     * gives chunk -1, and x = 33 gives chunk 2.
     */
    private static boolean newerChunk(ServerLevel level, String town, Collection<BlockPos> positions, long revision) {
        for (BlockPos pos : positions) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk != null && ColonyChunkMarkers.revision(chunk, town) > revision) {
                return true;
            }
        }
        return false;
    }

    /**
     * Preconditions for begin: it must run on the server thread, the level must be the charter's
     * dimension, and the town must not already be fenced. Any of these failing returns false with
     * no side effects.
     */
    public static boolean coherent(ServerLevel level, ColonyTown town, Collection<BlockPos> touched) {
        if (town == null || !level.getServer().isSameThread() || !level.dimension().identifier().toString().equals(town.charter.dimension())
                || ledgerBlocked(town)) {
            return false;
        }
        // The center and store positions are checked as well as the touched cells, because chunks
        // holding them may carry markers written by earlier commits.
        HashSet<BlockPos> checkpoints = new HashSet<>(touched);
        checkpoints.add(town.charter.center());
        town.stores.values().forEach(store -> checkpoints.add(store.pos));
        // Example: a ledger commit_revision of 7 against a loaded chunk marked 8 is newer, so the
        // town is fenced below. Markers of 7 or lower pass.
        if (!newerChunk(level, town.charter.town(), checkpoints, town.number("commit_revision"))) {
            return true;
        }
        // Loaded chunks already carry a newer revision than the ledger: fence the town
        town.strings.put("recovery_blocked", "ledger_behind_chunks");
        // The fence is persisted, so later calls fail at once through ledgerBlocked without
        // scanning chunks again.
        ColonyState.get(level.getServer()).setDirty();
        LOG.error("Colony ledger is older than its native chunk checkpoint; materials retained for coherent recovery: {}", town.charter.town());
        return false;
    }

    /**
     * True when the ledger has reached revision and no pending receipt could still undo or delay
     * it. That holds when there is none, when the pending one targets a later revision, or when it
     * is applied and its final step finished normally without a fault. Example: pending
     * after-revision 5 and a query for 5 give true only after the chunk sync and delete have
     * completed.
     */
    public static boolean checkpointed(MinecraftServer server, String town, long revision) {
        ColonyTown current = ColonyState.get(server).town(town);
        return current != null && current.number("commit_revision") >= revision
                && (PENDING.getOrDefault(server, Map.of()).get(town) == null
                || PENDING.getOrDefault(server, Map.of()).get(town).decision.after().number("commit_revision") > revision
                || (PENDING.getOrDefault(server, Map.of()).get(town).applied
                && PENDING.getOrDefault(server, Map.of()).get(town).future.isDone()
                && !PENDING.getOrDefault(server, Map.of()).get(town).future.isCompletedExceptionally()
                && PENDING.getOrDefault(server, Map.of()).get(town).fault.isEmpty()));
    }

    /**
     * The result may hold duplicates, for example an inventory on a changed cell; callers use sets
     * or anyMatch, so this is harmless.
     */
    private static List<BlockPos> positions(Decision d) {
        ArrayList<BlockPos> positions = new ArrayList<>();
        d.changes().forEach(c -> positions.add(c.pos()));
        d.inventories().forEach(c -> positions.add(c.pos()));
        d.entities().forEach(c -> positions.add(c.pos()));
        return positions;
    }

    private static void invalidateFences(MinecraftServer s) {
        BLOCK_LOCKS.remove(s);
        COMMUNITY_LOCKS.remove(s);
    }

    /**
     * Covers only the block cells of schema 5 or later community receipts, grouped by dimension
     * string. Inventory and entity positions and stores are not included here.
     */
    public static boolean communityCellFence(ServerLevel l, BlockPos pos) {
        Map<String, Set<BlockPos>> index = COMMUNITY_LOCKS.computeIfAbsent(l.getServer(), s -> {
            HashMap<String, Set<BlockPos>> out = new HashMap<>();
            for (Pending pending : PENDING.getOrDefault(s, Map.of()).values()) {
                if (pending.decision.schema() >= 5 && pending.decision.after().string("project_kind").equals("community")) {
                    for (Change cell : pending.decision.changes()) {
                        out.computeIfAbsent(pending.decision.dimension(), k -> new HashSet<>()).add(cell.pos());
                    }
                }
            }
            return out;
        });
        return index.getOrDefault(l.dimension().identifier().toString(), Set.of()).contains(pos);
    }

    /**
     * Other subsystems' fences are consulted first. This class's own index covers every pending
     * receipt, faulted ones included, with all of its positions plus the store positions of its
     * after state.
     */
    public static boolean blocks(ServerLevel l, BlockPos pos) {
        if (CreationPlacement.blocks(l, pos)) {
            return true;
        }
        if (TurretCommit.blocks(l, pos)) {
            return true;
        }
        Map<String, Set<BlockPos>> index = BLOCK_LOCKS.computeIfAbsent(l.getServer(), s -> {
            HashMap<String, Set<BlockPos>> result = new HashMap<>();
            for (Pending pending : PENDING.getOrDefault(s, Map.of()).values()) {
                Set<BlockPos> points = result.computeIfAbsent(pending.decision.dimension(), k -> new HashSet<>());
                points.addAll(positions(pending.decision));
                pending.decision.after().stores.values().forEach(store -> points.add(store.pos));
            }
            return result;
        });
        return index.getOrDefault(l.dimension().identifier().toString(), Set.of()).contains(pos);
    }

    /**
     * A linear scan on every call, with no cache; the small receipt count (at most one entity
     * each) keeps this cheap.
     */
    public static boolean entityLocked(ServerLevel l, UUID entity) {
        return PENDING.getOrDefault(l.getServer(), Map.of()).values().stream()
                .anyMatch(p -> p.decision.entities().stream().anyMatch(e -> e.entity().equals(entity)));
    }

    /**
     * The average preparation time is prepareNanos divided by commits; for example 3 commits
     * totalling 9,000,000 ns average 3,000,000 ns.
     */
    public static Map<String, Long> metrics() {
        return Map.of("commits", commits, "prepareNanos", prepareNanos, "maxPrepareNanos", maxPrepareNanos);
    }

    /**
     * An encode-and-parse round trip through the registry-aware NBT ops gives an independent copy,
     * so later edits to the live town cannot alter a receipt's before. Either step failing throws.
     */
    public static ColonyTown copy(ServerLevel l, ColonyTown t) {
        RegistryOps<Tag> ops = l.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        return ColonyTown.CODEC.parse(ops, ColonyTown.CODEC.encodeStart(ops, t).getOrThrow()).getOrThrow();
    }

    /**
     * Recovered receipts get an already completed future, so the first tick evaluates them
     * immediately. Because fault and applied start clear, they are retried as fresh commits.
     */
    public static void start(MinecraftServer s) {
        invalidateFences(s);
        Map<String, Pending> map = PENDING.computeIfAbsent(s, k -> new LinkedHashMap<>());
        try {
            Files.createDirectories(directory(s));
            try (Stream<Path> paths = Files.list(directory(s))) {
                // Listing 1025 entries is enough to notice that the 1024-receipt bound is exceeded
                // without walking an unbounded directory.
                for (Path p : paths.filter(q -> q.getFileName().toString().endsWith(".nbt")).limit(1025).toList()) {
                    // The 8 MiB compressed cap matches begin's own check; the accounter separately
                    // caps the decoded size at 16 MiB.
                    if (map.size() >= 1024 || Files.size(p) > 8 * 1024 * 1024) {
                        throw new IOException("Colony recovery bounds exceeded");
                    }
                    CompoundTag data = NbtIo.readCompressed(p, NbtAccounter.create(16 * 1024 * 1024));
                    Decision d = Decision.CODEC.parse(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), data).getOrThrow();
                    // A receipt whose recorded town or dimension disagrees with its charter cannot
                    // be keyed or applied consistently, so it stops recovery.
                    if (!d.town().equals(d.after().charter.town()) || !d.dimension().equals(d.after().charter.dimension())) {
                        throw new IOException("Colony recovery identity mismatch");
                    }
                    map.put(d.town(), new Pending(d, p, CompletableFuture.completedFuture(null)));
                }
            }
        } catch (Exception e) {
            // Any bad receipt aborts loading with an exception, leaving every file on disk.
            // Entries parsed before the failure stay in the map.
            LOG.error("Colony recovery requires attention; saved stock retained", e);
            throw new IllegalStateException("Colony recovery not loaded", e);
        }
    }

    public static boolean begin(ServerLevel l, ColonyTown original, ColonyTown after, List<Change> changes) {
        return begin(l, original, after, changes, List.of(), List.of());
    }

    /**
     * Returns false when the commit is refused. On success the receipt is registered and pending,
     * but the world is still unchanged; tick applies it later.
     */
    public static boolean begin(ServerLevel l, ColonyTown original, ColonyTown after, List<Change> changes,
            List<InventoryChange> inventories, List<EntityChange> entities) {
        MinecraftServer s = l.getServer();
        HashSet<BlockPos> touched = new HashSet<>();
        changes.forEach(c -> touched.add(c.pos()));
        inventories.forEach(c -> touched.add(c.pos()));
        entities.forEach(c -> touched.add(c.pos()));
        // Reject off-thread calls, oversized receipts and positions already held by another pending commit
        if (!s.isSameThread() || touched.stream().anyMatch(pos -> TurretCommit.blocks(l, pos) || CreationPlacement.blocks(l, pos))
                || locked(s, original.charter.town()) || changes.size() > 32 || inventories.size() > 3
                || entities.size() > 1 || PENDING.getOrDefault(s, Map.of()).values().stream().anyMatch(other -> other.decision.dimension().equals(l.dimension().identifier().toString())
                && positions(other.decision).stream().anyMatch(touched::contains))) {
            return false;
        }
        // Timing starts after the cheap checks, so the metrics measure the coherence scan, the
        // encoding and the write scheduling.
        long began = System.nanoTime();
        if (!coherent(l, original, touched)) {
            return false;
        }
        // This writes into the caller's after object before encoding, so it is modified even if
        // the receipt is later refused. Example: original revision 4 makes after 5. Overflow
        // throws out of begin, because this line is outside the try.
        after.numbers.put("commit_revision", Math.addExact(original.number("commit_revision"), 1));
        try {
            Decision d = new Decision(5, original.charter.town(), l.dimension().identifier().toString(), after, List.copyOf(changes),
                    List.copyOf(inventories), List.copyOf(entities), Optional.of(copy(l, original)));
            // The same registry-aware ops are used as in start, so the tag written here decodes
            // back there.
            CompoundTag tag = (CompoundTag) Decision.CODEC.encodeStart(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), d).getOrThrow();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, out);
            byte[] bytes = out.toByteArray();
            // An oversized receipt is refused before anything is registered or written.
            if (bytes.length > 8 * 1024 * 1024) {
                return false;
            }
            // The file name is derived from the town alone, so each town has a fixed receipt path.
            // Only one can exist at a time because locked towns are refused above.
            Path p = directory(s).resolve(ArenaFiles.sha(d.town().getBytes(StandardCharsets.UTF_8)) + ".nbt");
            // A write failure becomes an exceptionally completed future. tick's join rethrows it,
            // and the receipt is then fenced as checkpoint_failed.
            CompletableFuture<Void> io = CompletableFuture.runAsync(() -> {
                try {
                    ArenaFiles.atomic(p, bytes);
                } catch (IOException ex) {
                    throw new CompletionException(ex);
                }
            }, writer(s));
            // The receipt is registered before its file is written, so its fences take effect at
            // once. tick still waits until the write future is done before applying anything.
            PENDING.computeIfAbsent(s, k -> new LinkedHashMap<>()).put(d.town(), new Pending(d, p, io));
            // Forces blocks and communityCellFence to rebuild with this receipt's positions
            // included.
            invalidateFences(s);
            long elapsed = System.nanoTime() - began;
            prepareNanos += elapsed;
            maxPrepareNanos = Math.max(maxPrepareNanos, elapsed);
            commits++;
            return true;
        } catch (Exception e) {
            LOG.error("Colony operation rejected before world changes", e);
            return false;
        }
    }

    /**
     * Each healthy receipt moves through these steps: wait for its file step, then check loading,
     * authority, entity readiness and revision order, then detect conflicts, apply the changes,
     * stamp and write chunks, and finally remove it. Any exception fences the receipt instead of
     * dropping it.
     */
    public static void tick(MinecraftServer s) {
        Map<String, Pending> map = PENDING.get(s);
        if (map == null) {
            return;
        }
        // A copy is iterated because applied entries are removed from the map during the loop.
        for (var entry : List.copyOf(map.entrySet())) {
            Pending p = entry.getValue();
            if (!p.fault.isEmpty()) {
                continue;
            }
            if (!p.future.isDone()) continue;
            try {
                // Rethrows a failed write or delete as a CompletionException, which lands in the
                // catch below as checkpoint_failed.
                p.future.join();
                if (p.applied) {
                    // Checkpoint is durable: release the receipt and activate community cells
                    map.remove(entry.getKey());
                    invalidateFences(s);
                    // activate is set only by the apply path below. Aborted, ledger-ahead and
                    // freshly recovered receipts never trigger activation.
                    if (s.isRunning() && p.activate && p.decision.schema() >= 5 && p.decision.after().string("project_kind").equals("community")) {
                        ServerLevel level = s.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(p.decision.dimension())));
                        ColonyTown town = ColonyState.get(s).town(p.decision.town());
                        if (level != null && town != null) {
                            // Only cells that went from air to a block are handed on for
                            // activation.
                            List<CreationActivation.Cell> cells = p.decision.changes().stream().filter(cell -> cell.before().isAir()
                                    && !cell.after().isAir()).map(cell -> new CreationActivation.Cell(cell.pos(), cell.before(), cell.after())).toList();
                            CreationActivation.afterCheckpoint(level, cells, at -> ColonyRuntime.permitted(level, town, at, true));
                        }
                    }
                    continue;
                }
                // All application is deferred while EconomyJournal.checkpoint returns non-null;
                // the receipt is simply retried on the next tick.
                if (EconomyJournal.checkpoint(s.getDataStorage()) != null) {
                    continue;
                }
                ServerLevel l = s.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(p.decision.dimension())));
                if (l == null) {
                    continue;
                }
                // Every chunk involved must be loaded before anything is compared or written;
                // otherwise the receipt waits and reports observation.
                if (positions(p.decision).stream().anyMatch(pos -> !l.hasChunkAt(pos))) {
                    p.waitReason = "observation";
                    continue;
                }
                p.waitReason = "checkpoint";
                // An authority-bound electric entity whose node is not yet present cannot be
                // compared, so the receipt waits with the reason authority.
                if (p.decision.inventories().stream().anyMatch(inv -> {
                    if (!inv.authority().isEmpty()) {
                        BlockEntity found = l.getBlockEntity(inv.pos());
                        if (found instanceof ElectricBlockEntity node && node.node() == null) {
                            return true;
                        }
                    }
                    return false;
                })) {
                    p.waitReason = "authority";
                    continue;
                }
                // Entity handlers that are not ready delay the receipt. The wait reason stays at
                // the default checkpoint.
                if (p.decision.entities().stream().anyMatch(ent -> ent.action().equals("rail_fuel") && !ColonyRailFuel.ready(l, ent)
                        || ent.action().equals("care") && !ColonyMedicine.ready(l, ent))) {
                    continue;
                }
                long revision = p.decision.after().number("commit_revision");
                ColonyTown current = ColonyState.get(s).town(p.decision.town());
                // Cells whose chunk marker already reached this revision were applied before a
                // restart, so they are skipped rather than placed twice.
                List<Change> todo = p.decision.changes().stream().filter(cell -> ColonyChunkMarkers.revision(l.getChunkSource().getChunkNow(cell.pos().getX() >> 4, cell.pos().getZ() >> 4),
                        p.decision.town()) < revision).toList();
                // Entity handlers decide whether their part already landed: rail_fuel via
                // ColonyRailFuel.applied and care via ColonyMedicine.applied. Other actions are
                // not checked here.
                if (current != null && current.number("commit_revision") > revision) {
                    // The ledger already moved past this receipt; it may only be dropped if the world caught up too
                    if (p.decision.entities().stream().anyMatch(ent -> ent.action().equals("rail_fuel") && !ColonyRailFuel.applied(l, ent)
                            || ent.action().equals("care") && !ColonyMedicine.applied(l, p.decision.after(), ent))) {
                        throw new IllegalStateException("A newer colony ledger has an older native fuel checkpoint");
                    }
                    if (p.decision.inventories().stream().anyMatch(inv -> !inventoryApplied(l, inv, p.decision))
                            || positions(p.decision).stream().anyMatch(pos -> ColonyChunkMarkers.revision(l.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4),
                            p.decision.town()) < revision)) {
                        throw new IllegalStateException("A newer colony ledger has an older chunk checkpoint");
                    }
                    // The world is left untouched here; only the receipt file is deleted, and the
                    // next tick removes the entry.
                    p.applied = true;
                    p.future = CompletableFuture.runAsync(() -> {
                        try {
                            Files.deleteIfExists(p.path);
                        } catch (IOException ex) {
                            throw new CompletionException(ex);
                        }
                    }, writer(s));
                    continue;
                }
                // Any loaded chunk newer than this receipt means the ledger lags the world, so
                // tick throws OlderLedger rather than overwrite it.
                HashSet<BlockPos> checkpoints = new HashSet<>(positions(p.decision));
                p.decision.after().stores.values().forEach(stored -> checkpoints.add(stored.pos));
                if (newerChunk(l, p.decision.town(), checkpoints, revision)) {
                    throw new OlderLedger();
                }
                // Community builds recheck permission for every cell still to place. If nothing
                // has started yet, meaning no inventories or entities and every cell is still in
                // its before state, the receipt is aborted; otherwise it waits with the reason
                // permission.
                if (p.decision.schema() >= 5 && p.decision.after().string("project_kind").equals("community") && todo.stream().anyMatch(cell -> !ColonyRuntime.permitted(l, p.decision.after(), cell.pos(), true))) {
                    if (p.decision.inventories().isEmpty() && p.decision.entities().isEmpty() && p.decision.changes().stream().allMatch(cell -> l.getBlockState(cell.pos()).equals(cell.before()))) {
                        abort(s, l, p);
                        continue;
                    }
                    p.waitReason = "permission";
                    continue;
                }
                // A cell already in its after state is not a conflict, since a partial earlier
                // apply may have placed it. Only a third state counts.
                boolean conflict = todo.stream().anyMatch(cell -> !l.getBlockState(cell.pos()).equals(cell.before()) && !l.getBlockState(cell.pos()).equals(cell.after()));
                // An unapplied inventory conflicts when its authority, block or container no
                // longer matches, or when its contents equal neither snapshot.
                for (InventoryChange c : p.decision.inventories()) {
                    if (!inventoryApplied(l, c, p.decision)) {
                        if (!sameAuthority(l, c) || !l.getBlockState(c.pos()).equals(c.block())
                                || !(l.getBlockEntity(c.pos()) instanceof Container container)
                                || !matches(container, c.before()) && !matches(container, c.after())) {
                            conflict = true;
                        }
                    }
                }
                for (EntityChange e : p.decision.entities()) {
                    if (e.action().equals("rail_fuel")
                            ? !ColonyRailFuel.valid(l, p.decision.after(), e)
                        : e.action().equals("care")
                            ? !ColonyMedicine.valid(l, p.decision.after(), e)
                        : !ColonyProduction.valid(l, p.decision.after(), e)) {
                        conflict = true;
                    }
                }
                // On conflict, a rollback is allowed only if nothing of this receipt reached the
                // world and a before copy exists. Otherwise it throws, keeping the receipt and
                // fencing the town.
                if (conflict) {
                    boolean applied = p.decision.inventories().stream().anyMatch(inv -> inventoryApplied(l, inv, p.decision))
                            || positions(p.decision).stream().anyMatch(pos -> ColonyChunkMarkers.revision(l.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4),
                            p.decision.town()) >= revision);
                    if (!applied && !p.decision.before().isEmpty()) {
                        abort(s, l, p);
                        continue;
                    }
                    throw new IllegalStateException("Partially applied colony receipt retained without overwriting changed property");
                }
                // UPDATE_CLIENTS sends the block change to clients without neighbour updates. Neighbours
                // are updated in the separate pass below, once every cell has been placed.
                for (Change c : todo) {
                    l.setBlock(c.pos(), c.after(), Block.UPDATE_CLIENTS);
                    // The placement must have taken effect. A refused placement throws before
                    // inventories, ledger or markers change.
                    if (p.decision.schema() >= 5 && !l.getBlockState(c.pos()).equals(c.after())) {
                        throw new IllegalStateException("Colony placement rejected; receipt and escrow retained");
                    }
                }
                for (Change c : todo) {
                    l.updateNeighborsAt(c.pos(), c.after().getBlock());
                    // A composter placed at level 7 gets a tick scheduled 20 ticks ahead, so its
                    // level transition still happens after this direct placement.
                    if (c.after().getBlock() instanceof net.minecraft.world.level.block.ComposterBlock
                            && c.after().getValue(net.minecraft.world.level.block.ComposterBlock.LEVEL) == 7) {
                        l.scheduleTick(c.pos(), c.after().getBlock(), 20);
                    }
                }
                // Each slot receives a copy, so the receipt's snapshot is never shared with the
                // live container. Authority-bound entities get the receipt string that
                // inventoryApplied later reads back.
                for (InventoryChange c : p.decision.inventories()) {
                    if (!inventoryApplied(l, c, p.decision) && l.getBlockEntity(c.pos()) instanceof Container container) {
                        for (int slot = 0; slot < c.after().size(); slot++) {
                            container.setItem(slot, c.after().get(slot).copy());
                        }
                        if (!c.authority().isEmpty() && container instanceof ElectricBlockEntity be) {
                            be.node().string("colony_receipt", inventoryReceipt(p.decision));
                        }
                        else if (!c.authority().isEmpty() && container instanceof FermentEntity jar) {
                            jar.receipt = inventoryReceipt(p.decision);
                        }
                        container.setChanged();
                    }
                }
                ColonyState state = ColonyState.get(s);
                // The ledger is never moved backwards: a town already at or past this revision
                // keeps its current state.
                if (current == null || current.number("commit_revision") < revision) {
                    state.towns.put(p.decision.town(), p.decision.after());
                }
                state.setDirty();
                // Entity effects run after the ledger update and dispatch on the same action
                // strings as the validity check above.
                for (EntityChange e : p.decision.entities()) {
                    if (e.action().equals("rail_fuel")) ColonyRailFuel.apply(l, e);
                    else if (e.action().equals("care")) ColonyMedicine.apply(l, p.decision.after(), e);
                    else ColonyProduction.apply(l, p.decision.after(), e);
                }
                // Unbound depots at live store positions are bound to their store and adopt the
                // new town state; depots that are already bound are left alone.
                for (ColonyStore store : p.decision.after().stores.values()) {
                    if (!store.retired
                            && l.hasChunkAt(store.pos)
                            && l.getBlockEntity(store.pos) instanceof ColonyDepotEntity depot
                            && depot.town.isEmpty()) {
                        depot.binding = store.id;
                        depot.adopt(p.decision.after());
                    }
                }
                for (Change c : p.decision.changes()) {
                    if (c.after().getBlock() instanceof BedBlock
                            && c.after().getValue(BedBlock.PART) == BedPart.HEAD) {
                        CivicState civic = CivicState.get(s);
                        if (civic.site(p.decision.town(), c.pos()) == null) {
                            civic.addSite(new CivicSite(p.decision.town(), CivicSite.Kind.HOUSE, c.pos(),
                                    p.decision.after().charter.owner()));
                        }
                    } else if (c.after().is(net.minecraft.world.level.block.Blocks.BARREL)
                            && p.decision.after().string("project_kind").equals("shelter")) {
                        CivicState civic = CivicState.get(s);
                        if (civic.site(p.decision.town(), c.pos()) == null) {
                            civic.addSite(new CivicSite(p.decision.town(), CivicSite.Kind.WATCH, c.pos(),
                                    p.decision.after().charter.owner()));
                        }
                    }
                }
                // The ownership id is name-based on the town and revision, so a retry produces the
                // same id. Example: town "oak" at revision 6 hashes the bytes of "oak/6".
                for (Change change : todo) {
                    if (p.decision.schema() >= 5 && change.before().isAir() && !change.after().isAir()) {
                        CreationOwnership.initialize(l, change.pos(), p.decision.after().charter.actor(),
                                UUID.nameUUIDFromBytes((p.decision.town()+"/"+revision).getBytes(StandardCharsets.UTF_8)));
                    }
                }
                // Only machines that have no owner and are not natural are claimed, and they are
                // claimed by the charter's actor.
                for (Change change : p.decision.changes()) {
                    if (l.getBlockEntity(change.pos()) instanceof LinkedMachineEntity machine
                            && machine.owner == null
                            && !machine.natural) {
                        machine.owner = p.decision.after().charter.actor();
                        machine.setChanged();
                    }
                }
                // Cached civic and survey views are dropped so that they are recomputed from the
                // changed world.
                CivicBuildings.invalidate(l);
                ColonySurvey.clear(s);
                CivicRuntime.invalidate(l);
                // Mark and write every touched chunk, then delete the receipt once storage is synchronized
                ArrayList<CompletableFuture<?>> writes = new ArrayList<>();
                HashSet<ChunkPos> chunks = new HashSet<>();
                // Chunks holding live stores are stamped as well, which is why newerChunk and
                // coherent include store positions.
                for (BlockPos pos : positions(p.decision)) chunks.add(ChunkPos.containing(pos));
                for (ColonyStore store : p.decision.after().stores.values()) {
                    if (!store.retired && l.hasChunkAt(store.pos)) chunks.add(ChunkPos.containing(store.pos));
                }
                for (ChunkPos pos : chunks) {
                    LevelChunk chunk = l.getChunkSource().getChunkNow(pos.x(), pos.z());
                    // A chunk unloaded since the loading check cannot be stamped, so this throws
                    // and fences the receipt.
                    if (chunk == null) throw new IllegalStateException("Chunk unloaded during colony checkpoint");
                    // The marker is set before serialization, so the written chunk data already
                    // carries this revision.
                    ColonyChunkMarkers.set(chunk, p.decision.town(), revision);
                    CompoundTag data = SerializableChunkData.copyOf(l, chunk).write();
                    writes.add(l.getChunkSource().chunkMap.write(pos, data));
                }
                for (EntityChange e : p.decision.entities()) {
                    if (e.action().equals("rail_fuel")) writes.add(ColonyRailFuel.checkpoint(l, e));
                    else if (e.action().equals("care")) writes.add(ColonyMedicine.checkpoint(l, p.decision.after(), e));
                }
                writes.add(s.getDataStorage().scheduleSave());
                p.activate = p.decision.schema() >= 5 && p.decision.after().string("project_kind").equals("community");
                p.applied = true;
                var storage = l.getChunkSource().chunkMap;
                // Receipt deletion waits until every chunk and data write has finished and chunk
                // storage has synchronized. A crash before that point leaves the receipt on disk
                // for start to replay.
                p.future = CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new))
                        .thenCompose(v -> storage.synchronize(true))
                        .thenRunAsync(() -> {
                            try {
                                Files.deleteIfExists(p.path);
                            } catch (IOException ex) {
                                throw new CompletionException(ex);
                            }
                        }, writer(s));
            } catch (Exception e) {
                // The town is fenced persistently while its receipt stays in memory and on disk,
                // so locked and blocks keep holding its positions.
                p.fault = e instanceof OlderLedger ? "ledger_behind_chunks" : "checkpoint_failed";
                ColonyState state = ColonyState.get(s);
                ColonyTown town = state.town(entry.getKey());
                if (town != null) {
                    town.strings.put("recovery_blocked", p.fault);
                    state.setDirty();
                }
                LOG.error("Colony fenced; durable recovery receipt retained for {}", entry.getKey(), e);
            }
        }
    }

    /**
     * The result has the form "<ArenaFiles.sha of town>:<revision>"; inventoryApplied splits it at
     * the last colon.
     */
    private static String inventoryReceipt(Decision d) {
        return ArenaFiles.sha(d.town().getBytes(StandardCharsets.UTF_8)) + ":" + d.after().number("commit_revision");
    }

    /**
     * An empty authority always matches. Otherwise an electric entity needs a node and a matching
     * electricId, or a ferment entity must not be in recovery and must have a matching binding. &&
     * binds tighter than ||.
     */
    private static boolean sameAuthority(ServerLevel l, InventoryChange c) {
        return c.authority().isEmpty()
                || l.getBlockEntity(c.pos()) instanceof ElectricBlockEntity be
                && be.node() != null
                && be.electricId().toString().equals(c.authority())
                || l.getBlockEntity(c.pos()) instanceof FermentEntity jar
                && !jar.recovery
                && jar.binding.toString().equals(c.authority());
    }

    /**
     * Authority-bound entities compare their stored receipt: the town prefix must match and the
     * revision must be at least the receipt's. Example: expecting "X:6", a stored "X:7" counts as
     * applied, while "X:5" or "X:bad" does not. Without an authority, the chunk marker decides.
     */
    private static boolean inventoryApplied(ServerLevel l, InventoryChange c, Decision d) {
        if (!c.authority().isEmpty()) {
            if (!sameAuthority(l, c)) {
                return false;
            }
            if (l.getBlockEntity(c.pos()) instanceof ElectricBlockEntity be) {
                String expected = inventoryReceipt(d);
                int colon = expected.lastIndexOf(':');
                String receipt = be.node().string("colony_receipt");
                // The prefix includes the colon, so a town hash that is a prefix of another town's
                // hash cannot match.
                if (!receipt.startsWith(expected.substring(0, colon + 1))) {
                    return false;
                }
                try {
                    return Long.parseLong(receipt.substring(colon + 1)) >= d.after().number("commit_revision");
                } catch (NumberFormatException invalid) {
                    return false;
                }
            }
            if (l.getBlockEntity(c.pos()) instanceof FermentEntity jar) {
                String expected = inventoryReceipt(d);
                int colon = expected.lastIndexOf(':');
                if (!jar.receipt.startsWith(expected.substring(0, colon + 1))) {
                    return false;
                }
                try {
                    return Long.parseLong(jar.receipt.substring(colon + 1)) >= d.after().number("commit_revision");
                } catch (NumberFormatException invalid) {
                    return false;
                }
            }
            return false;
        }
        return ColonyChunkMarkers.revision(l.getChunkSource().getChunkNow(c.pos().getX() >> 4, c.pos().getZ() >> 4), d.town())
                >= d.after().number("commit_revision");
    }

    /**
     * The stacks are copied, so the snapshot is unaffected by later changes to the live container.
     */
    public static List<ItemStack> contents(Container c) {
        return IntStream.range(0, c.getContainerSize()).mapToObj(slot -> c.getItem(slot).copy()).toList();
    }

    /**
     * The container size must equal the snapshot length exactly, and each slot must match by
     * ItemStack.matches.
     */
    private static boolean matches(Container c, List<ItemStack> expected) {
        if (c.getContainerSize() != expected.size()) return false;
        for (int slot = 0; slot < expected.size(); slot++) {
            if (!ItemStack.matches(c.getItem(slot), expected.get(slot))) return false;
        }
        return true;
    }

    /**
     * Restores the before copy but keeps the receipt's revision, so the ledger still advances and
     * stays at or above any chunk markers. applied is set, so tick removes the entry once the save
     * and delete finish.
     */
    private static void abort(MinecraftServer s, ServerLevel l, Pending pending) {
        ColonyTown before = pending.decision.before().orElseThrow();
        before.strings.put("last_replan", "source_changed");
        before.numbers.put("commit_revision", pending.decision.after().number("commit_revision"));
        ColonyState.get(s).towns.put(before.charter.town(), before);
        ColonyState.get(s).setDirty();
        pending.applied = true;
        pending.future = s.getDataStorage().scheduleSave().thenRunAsync(() -> {
            try {
                Files.deleteIfExists(pending.path);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, writer(s));
    }

    /**
     * Waits up to 30 seconds for each outstanding write, ticks once to apply what it can, waits
     * for the resulting checkpoint futures, then ticks again to remove finished entries. Anything
     * still unfinished stays on disk for start.
     */
    public static void stop(MinecraftServer s) {
        Map<String, Pending> map = PENDING.get(s);
        if (map != null) {
            for (Pending p : List.copyOf(map.values())) {
                try {
                    p.future.get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LOG.error("Colony receipt retained during shutdown", e);
                }
            }
            tick(s);
            for (Pending p : List.copyOf(map.values())) {
                if (p.applied) {
                    try {
                        p.future.get(30, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        LOG.error("Colony checkpoint retained during shutdown", e);
                    }
                }
            }
            tick(s);
        }
    }

    /**
     * Drops all in-memory state for the server. shutdown lets already queued writer tasks finish
     * but accepts no new ones.
     */
    public static void clear(MinecraftServer s) {
        PENDING.remove(s);
        invalidateFences(s);
        ExecutorService writer = WRITERS.remove(s);
        if (writer != null) writer.shutdown();
    }
}
