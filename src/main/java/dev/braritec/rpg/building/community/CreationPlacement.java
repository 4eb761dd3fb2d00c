/*
 * Places a creative-mode design into the world through a write-ahead intent. begin runs preflight
 * checks and records a Job whose absolute cells are fenced at once. It writes the intent JSON to
 * the world's pending directory on a per-server single writer thread, and only then sets blocks on
 * the server thread. After placing, it checkpoints the touched chunks and saved data, waits for
 * the chunk map to synchronize, deletes the intent file and drops the job. start reloads leftover
 * intents so recover can finish, cancel or preserve them, and stop waits for outstanding I/O; all
 * state is keyed per MinecraftServer instance.
 */
package dev.braritec.rpg.building.community;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.braritec.rpg.classarena.ArenaFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;

import org.slf4j.LoggerFactory;

public final class CreationPlacement {
    /**
     * Everything needed to redo or undo one placement; it is exactly what encoded writes and start
     * reads back.
     */
    private record Intent(UUID id, UUID owner, String dimension, BlockPos origin, UUID creation, int revision,
                          int version, CreationModel.Design design) {
    }

    /**
     * Mutable per-placement state, touched only on the server thread except io, which the writer
     * thread completes. prepared means the intent is on disk, failed means the last I/O or apply
     * attempt broke, applying means blocks are being or have been set.
     */
    private static final class Job {
        final Intent intent;
        final Path path;
        final Set<BlockPos> cells = new HashSet<>();
        CompletableFuture<?> io = CompletableFuture.completedFuture(null);
        boolean applying;
        boolean failed;
        boolean prepared;

        Job(Intent intent, Path path) {
            this.intent = intent;
            this.path = path;
            // Stores absolute positions once, so fenced and overlap checks are plain set lookups.
            intent.design.cells().forEach(c -> cells.add(intent.origin.offset(c.at())));
        }
    }

    /**
     * Keyed by identity, so two server instances in one JVM never share jobs, writers or invalid
     * flags.
     */
    private static final Map<MinecraftServer, Map<UUID, Job>> JOBS = new IdentityHashMap<>();
    private static final Map<MinecraftServer, ExecutorService> WRITERS = new IdentityHashMap<>();
    // Set while this thread is placing blocks itself, so the fence does not block its own writes.
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);
    /**
     * Servers whose recovery scan failed; preflight refuses all placements on them until stop
     * clears the flag.
     */
    private static final Set<MinecraftServer> INVALID = Collections.newSetFromMap(new IdentityHashMap<>());

    private static Path directory(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("forest-community/placement-pending");
    }

    private static ExecutorService writer(MinecraftServer server) {
        // A single daemon thread per server serializes intent writes and deletions, so a rewrite
        // and a delete of the same file never race.
        return WRITERS.computeIfAbsent(server, ignored -> Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Forest-creation-checkpoint");
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static void start(MinecraftServer server) {
        // The map is registered before any disk access, so even when the scan fails the jobs
        // already loaded stay fenced and visible to recover.
        Map<UUID, Job> loaded = new HashMap<>();
        JOBS.put(server, loaded);
        try {
            Files.createDirectories(directory(server));
            if (Files.isSymbolicLink(directory(server)) || Files.isSymbolicLink(directory(server).getParent())) {
                throw new IOException("Linked placement directory");
            }
            try (Stream<Path> files = Files.list(directory(server))) {
                // Taking at most 9 paths is enough to detect more than 8 without listing the whole
                // directory.
                List<Path> paths = files.filter(path -> path.toString().endsWith(".json")).limit(9L).toList();
                if (paths.size() > 8) throw new IOException("Placement recovery limit");
                for (Path current : paths) {
                    if (Files.isSymbolicLink(current) || Files.size(current) > 270336L) {
                        throw new IOException("Invalid placement intent");
                    }
                    JsonObject object = JsonParser.parseString(Files.readString(current)).getAsJsonObject();
                    // The key set must match exactly, so extra or missing fields reject the file
                    // rather than being ignored.
                    if (!object.keySet().equals(Set.of("schema", "id", "owner", "dimension", "origin", "creation", "revision", "version", "design"))
                            || CreationModel.integer(object.get("schema")) != 1) {
                        throw new IOException("Placement schema");
                    }
                    Intent intent = new Intent(UUID.fromString(object.get("id").getAsString()),
                            UUID.fromString(object.get("owner").getAsString()), object.get("dimension").getAsString(),
                            BlockPos.of(object.get("origin").getAsBigDecimal().longValueExact()),
                            UUID.fromString(object.get("creation").getAsString()), CreationModel.integer(object.get("revision")),
                            CreationModel.integer(object.get("version")), CreationModel.parse(object.getAsJsonObject("design")));
                    // The file name must be the intent's own id, which ties each file to exactly
                    // one job.
                    if (!current.getFileName().toString().equals(intent.id + ".json") || !addLoaded(loaded, intent, current)) {
                        throw new IOException("Placement identity");
                    }
                }
            }
        } catch (Exception error) {
            // Any failure marks the whole server as needing recovery; no file is deleted or
            // rewritten here.
            INVALID.add(server);
            LoggerFactory.getLogger("ForestCreations").error("Creative placement recovery requires inspection; originals retained", error);
        }
    }

    // Rejects duplicates and intents that share an owner or overlap another pending placement.
    private static boolean addLoaded(Map<UUID, Job> loaded, Intent intent, Path path) {
        // Jobs loaded from disk count as prepared because their intent file already exists.
        Job candidate = loaded(intent, path);
        if (loaded.containsKey(intent.id) || intent.revision < 1 || intent.version < 1) return false;
        for (Job other : loaded.values()) {
            if (other.intent.owner.equals(intent.owner) || other.intent.dimension.equals(intent.dimension)
                    && !Collections.disjoint(other.cells, candidate.cells)) return false;
        }
        loaded.put(intent.id, candidate);
        return true;
    }

    public static boolean blocks(ServerLevel level, BlockPos pos) {
        // Lets a thread that is inside apply write its own fenced cells while every other writer
        // is still refused.
        return !APPLYING.get() && fenced(level, pos);
    }

    public static boolean fenced(ServerLevel level, BlockPos pos) {
        // Compares the dimension by its identifier string, the same form stored in the intent.
        return JOBS.getOrDefault(level.getServer(), Map.of()).values().stream()
                .anyMatch(job -> job.intent.dimension.equals(level.dimension().identifier().toString()) && job.cells.contains(pos));
    }

    /**
     * Returns "ready" or a reason code. With recovery set, a cell may already hold exactly its
     * design block and may carry a block entity if ownership is compatible, so a half-finished
     * placement can be retried; the survival check is skipped then.
     */
    public static String preflight(ServerPlayer player, CreationModel.Design design, BlockPos origin, boolean recovery) {
        if (design.modular()) return "module_required";
        if (!player.getAbilities().instabuild || !player.isAlive() || player.isSpectator()) return "creative_required";
        if (INVALID.contains(player.level().getServer())) return "recovery_required";
        // Squared distance from the origin's block centre: an origin 65 blocks away gives 4225 >
        // 4096 and is refused.
        if (origin.distToCenterSqr(player.position()) > 64.0 * 64.0) return "too_far";
        BlockPos size = design.size();
        if (origin.getY() < player.level().getMinY() || origin.getY() + size.getY() - 1 > player.level().getMaxY()) return "space_required";
        // Covers the design's full footprint; size is treated as an extent added to the origin on
        // each axis.
        AABB bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + size.getX(),
                origin.getY() + size.getY(), origin.getZ() + size.getZ());
        List<LivingEntity> living = new ArrayList<>(player.level().getEntitiesOfClass(LivingEntity.class, bounds,
                entity -> entity.isAlive() && !entity.isSpectator()));
        for (ServerPlayer other : player.level().players()) {
            // Players are merged in separately, skipping any the entity query already returned, so
            // each occupant is tested once.
            if (other.isAlive() && !other.isSpectator() && other.getBoundingBox().intersects(bounds) && !living.contains(other)) living.add(other);
        }
        for (CreationModel.Cell cell : design.cells()) {
            BlockPos pos = origin.offset(cell.at());
            if (!CreationAccess.allowed(player, pos)) return "permission";
            BlockState current = player.level().getBlockState(pos);
            if (!current.isAir() && (!recovery || !current.equals(cell.block()))) return "space_changed";
            BlockEntity entity = player.level().getBlockEntity(pos);
            // A non-empty container is refused even in recovery so its contents are never
            // overwritten.
            if (entity instanceof Container container && !container.isEmpty()) return "private_contents";
            if (entity != null && !recovery) return "space_changed";
            if (recovery && !CreationOwnership.compatible(player.level(), pos, player.getUUID())) return "private_contents";
            if (living.stream().anyMatch(occupant -> occupant.getBoundingBox().intersects(new AABB(pos)))) return "occupied";
        }
        return recovery || new CreationSpace(player.level(), design, origin).supported() ? "ready" : "unsupported";
    }

    public static void begin(ServerPlayer player, CreationStore.Entry entry, int version, CreationModel.Design design,
                             BlockPos origin, Consumer<String> result) {
        MinecraftServer server = player.level().getServer();
        Map<UUID, Job> loaded = JOBS.get(server);
        // At most 8 pending placements per server and one per owner, matching the limits start
        // enforces when reloading.
        if (loaded == null || loaded.size() >= 8 || loaded.values().stream().anyMatch(job -> job.intent.owner.equals(player.getUUID()))) {
            result.accept("recovery_required");
            return;
        }
        String reason = preflight(player, design, origin, false);
        if (!reason.equals("ready")) {
            result.accept(reason);
            return;
        }
        Intent intent = new Intent(UUID.randomUUID(), player.getUUID(), player.level().dimension().identifier().toString(),
                origin.immutable(), entry.id(), entry.revision(), version, design);
        Job job = new Job(intent, directory(server).resolve(intent.id + ".json"));
        // Registered before the write so the cells are fenced while the intent is still being
        // stored.
        loaded.put(intent.id, job);
        // The intent is written to disk before any block is changed.
        job.io = CompletableFuture.runAsync(() -> {
            try {
                writeIntent(job);
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        }, writer(server));
        // Completion is handed back to the server thread, since apply touches the world.
        job.io.whenComplete((ignored, error) -> server.execute(() -> {
            if (error != null) {
                // prepared stays false here, so recover will rewrite the intent before any block
                // is set.
                job.failed = true;
                result.accept("storage_error");
                return;
            }
            job.prepared = true;
            apply(player, job, false, result);
        }));
    }

    /**
     * Owners see only their own pending placements, admins see all; ownerDecision tells the client
     * whether the viewer is the owner.
     */
    public static JsonArray pendingViews(ServerPlayer viewer) {
        JsonArray result = new JsonArray();
        for (Job job : JOBS.getOrDefault(viewer.level().getServer(), Map.of()).values()) {
            if (!job.intent.owner.equals(viewer.getUUID()) && !CreationStore.admin(viewer)) continue;
            JsonObject object = new JsonObject();
            object.addProperty("id", job.intent.id.toString());
            object.addProperty("ownerDecision", job.intent.owner.equals(viewer.getUUID()));
            object.addProperty("title", job.intent.design.title());
            object.addProperty("dimension", job.intent.dimension);
            object.add("origin", CreationRuntime.position(job.intent.origin));
            object.addProperty("blocks", job.intent.design.cells().size());
            result.add(object);
        }
        return result;
    }

    public static List<UUID> pending(ServerPlayer player) {
        // Sorted so the list order is stable between calls.
        return JOBS.getOrDefault(player.level().getServer(), Map.of()).values().stream()
                .filter(job -> job.intent.owner.equals(player.getUUID())).map(job -> job.intent.id).sorted().toList();
    }

    private static Job loaded(Intent intent, Path path) {
        Job job = new Job(intent, path);
        job.prepared = true;
        return job;
    }

    private static byte[] encoded(Intent intent) {
        JsonObject object = new JsonObject();
        object.addProperty("schema", 1);
        object.addProperty("id", intent.id.toString());
        object.addProperty("owner", intent.owner.toString());
        object.addProperty("dimension", intent.dimension);
        // The origin is stored as the packed long form; start unpacks it with BlockPos.of.
        object.addProperty("origin", intent.origin.asLong());
        object.addProperty("creation", intent.creation.toString());
        object.addProperty("revision", intent.revision);
        object.addProperty("version", intent.version);
        object.add("design", CreationModel.json(intent.design));
        return object.toString().getBytes(StandardCharsets.UTF_8);
    }

    // An existing file is only accepted if it holds exactly the same intent.
    private static void writeIntent(Job job) throws IOException {
        byte[] bytes = encoded(job.intent);
        // JSON trees are compared rather than bytes, so formatting differences in an existing file
        // do not count as a change.
        if (Files.exists(job.path) && (Files.isSymbolicLink(job.path) || Files.size(job.path) > 270336L
                || !JsonParser.parseString(Files.readString(job.path)).equals(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))))) {
            throw new IOException("Placement file changed; original retained");
        }
        ArenaFiles.atomic(job.path, bytes);
    }

    /**
     * Resolves a pending job for its owner, or for an admin only when preserving without
     * cancelling. A prepared job goes straight to apply; an unprepared failed job first rewrites
     * its intent, then either deletes it for cancel or preserve or applies it. An unprepared job
     * that has not failed is still being written and reports busy.
     */
    public static void recover(ServerPlayer admin, UUID id, boolean cancel, boolean preserve, Consumer<String> result) {
        MinecraftServer server = admin.level().getServer();
        Job job = JOBS.getOrDefault(server, Map.of()).get(id);
        // A running apply or unfinished I/O means another step still owns this job.
        if (job == null || job.applying || !job.io.isDone()) {
            result.accept("recovery_required");
            return;
        }
        if (!job.intent.owner.equals(admin.getUUID()) && (!CreationStore.admin(admin) || !preserve || cancel)) {
            result.accept("permission");
            return;
        }
        if (job.prepared) {
            apply(admin, job, cancel, preserve, result);
            return;
        }
        if (!job.failed) {
            result.accept("busy");
            return;
        }
        job.failed = false;
        job.io = CompletableFuture.runAsync(() -> {
            try {
                writeIntent(job);
                // For cancel or preserve, no block was set yet because the intent never reached
                // disk, so deleting the rewritten file is all that remains.
                if (cancel || preserve) Files.delete(job.path);
            } catch (Exception error) {
                throw new CompletionException(error);
            }
        }, writer(server));
        job.io.whenComplete((ignored, error) -> server.execute(() -> {
            if (error != null) {
                job.failed = true;
                result.accept("storage_error");
            } else if (cancel || preserve) {
                Map<UUID, Job> loaded = JOBS.get(server);
                if (loaded != null) {
                    loaded.remove(id);
                }
                result.accept(preserve ? "placement_preserved" : "placement_cancelled");
            } else {
                job.prepared = true;
                apply(admin, job, false, result);
            }
        }));
    }

    /**
     * For a modular version the selected design must equal one of its modules; otherwise it must
     * equal the whole design.
     */
    private static boolean authorizedModule(CreationModel.Design version, CreationModel.Design selected) {
        if (!version.modular()) return version.equals(selected);
        for (int index = 0; index < version.modules().size(); index++) {
            if (version.module(index).equals(selected)) return true;
        }
        return false;
    }

    private static void apply(ServerPlayer player, Job job, boolean cancel, Consumer<String> result) {
        apply(player, job, cancel, false, result);
    }

    /**
     * Sets every cell to the design block, or to air when cancelling, verifies each write, then
     * checkpoints and deletes the intent file. Preserve skips block writes and ownership but still
     * checkpoints and deletes, leaving the world as found. Exceptions before the checkpoint mark
     * the job failed with its intent file kept.
     */
    private static void apply(ServerPlayer player, Job job, boolean cancel, boolean preserve, Consumer<String> result) {
        MinecraftServer server = player.level().getServer();
        Intent intent = job.intent;
        // The identity check ensures the job was not replaced or removed while this call was
        // queued.
        if (JOBS.getOrDefault(server, Map.of()).get(intent.id) != job || player.hasDisconnected()
                || !intent.dimension.equals(player.level().dimension().identifier().toString())) {
            result.accept("recovery_required");
            return;
        }
        if (!cancel && !preserve) {
            CreationStore.Entry current = CreationStore.get(server).view(player, intent.creation);
            // Placement proceeds only if the stored creation still has the same revision and a
            // version whose design authorizes this one.
            if (current == null || current.revision() != intent.revision || current.versions().stream()
                    .noneMatch(existing -> existing.number() == intent.version && authorizedModule(existing.design(), intent.design))) {
                result.accept("changed");
                return;
            }
        }
        APPLYING.set(true);
        try {
            // Preserve uses a reduced check without space or occupancy tests, since it writes no
            // blocks; other paths run preflight in recovery mode so cells already placed by an
            // earlier attempt pass.
            String authority = preserve ? (player.getAbilities().instabuild && player.isAlive() && !player.isSpectator()
                    && intent.origin.distToCenterSqr(player.position()) <= 64.0 * 64.0
                    && job.cells.stream().allMatch(pos -> CreationAccess.allowed(player, pos))) ? "ready" : "permission"
                    : preflight(player, intent.design, intent.origin, true);
            if (!authority.equals("ready")) {
                result.accept(authority);
                return;
            }
            job.applying = true;
            // Flags 50: notify clients, keep known shapes, suppress drops.
            if (!preserve) for (CreationModel.Cell cell : intent.design.cells()) {
                BlockPos pos = intent.origin.offset(cell.at());
                BlockState expected = cancel ? Blocks.AIR.defaultBlockState() : cell.block();
                player.level().setBlock(pos, expected, 50);
                // Reading back each block catches a write that did not land as expected and aborts
                // to the failed state.
                if (!player.level().getBlockState(pos).equals(expected)) throw new IllegalStateException("Placement changed during operation");
            }
            boolean supported = !cancel && !preserve && intent.design.cells().stream()
                    .allMatch(cell -> cell.block().canSurvive(player.level(), intent.origin.offset(cell.at())));
            // If any placed block cannot survive, all cells are reset to air and the run continues
            // as a cancel, so the intent file is still removed and the result is
            // "placement_cancelled".
            if (!supported && !cancel && !preserve) {
                for (CreationModel.Cell cell : intent.design.cells()) {
                    player.level().setBlock(intent.origin.offset(cell.at()), Blocks.AIR.defaultBlockState(), 50);
                }
                cancel = true;
            }
            if (!cancel && !preserve) for (CreationModel.Cell cell : intent.design.cells()) {
                CreationOwnership.initialize(player.level(), intent.origin.offset(cell.at()), intent.owner, intent.id);
            }
            // Checkpoint the touched chunks and saved data before the intent file is removed.
            Set<ChunkPos> chunks = new HashSet<>();
            for (CreationModel.Cell cell : intent.design.cells()) chunks.add(ChunkPos.containing(intent.origin.offset(cell.at())));
            // Each loaded chunk is serialized from its current state and written, together with
            // the saved data; deleting the intent only after these and a synchronize means a crash
            // leaves either the intent or the saved blocks.
            List<CompletableFuture<?>> writes = new ArrayList<>();
            for (ChunkPos chunkPos : chunks) {
                LevelChunk chunk = player.level().getChunkSource().getChunkNow(chunkPos.x(), chunkPos.z());
                // The exception lands in the catch below, so the job becomes failed and the intent
                // file stays.
                if (chunk == null) throw new IllegalStateException("Placement chunk unloaded");
                writes.add(player.level().getChunkSource().chunkMap.write(chunkPos,
                        SerializableChunkData.copyOf(player.level(), chunk).write()));
            }
            writes.add(server.getDataStorage().scheduleSave());
            ChunkMap chunkMap = player.level().getChunkSource().chunkMap;
            job.io = CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new))
                    .thenCompose(ignored -> chunkMap.synchronize(true))
                    .thenRunAsync(() -> {
                        try {
                            Files.delete(job.path);
                        } catch (Exception error) {
                            throw new CompletionException(error);
                        }
                    }, writer(server));
            // Copied into a final local because cancel may have been reassigned and the lambda
            // needs a fixed value.
            boolean cancelled = cancel;
            job.io.whenComplete((ignored, error) -> server.execute(() -> {
                if (error != null) {
                    job.failed = true;
                    job.applying = false;
                    result.accept("recovery_required");
                    return;
                }
                Map<UUID, Job> loaded = JOBS.get(server);
                if (loaded != null) loaded.remove(intent.id);
                // For cancel and preserve nothing is activated, so the value only decides the
                // message for real placements.
                boolean activated = preserve || cancelled;
                // Activation runs only if the player is still a valid, connected creative builder
                // in the intent's dimension; otherwise the blocks stay but the result is
                // "placed_inactive".
                if (!preserve && !cancelled && server.isRunning() && !player.hasDisconnected() && player.isAlive()
                        && player.getAbilities().instabuild && player.level().dimension().identifier().toString().equals(intent.dimension)) {
                    List<CreationActivation.Cell> activationCells = intent.design.cells().stream()
                            .map(cell -> new CreationActivation.Cell(intent.origin.offset(cell.at()),
                                    Blocks.AIR.defaultBlockState(), cell.block()))
                            .toList();
                    activated = CreationActivation.afterCheckpoint(player.level(), activationCells,
                            pos -> CreationAccess.allowed(player, pos));
                }
                result.accept(preserve ? "placement_preserved" : cancelled ? "placement_cancelled" : activated ? "placed" : "placed_inactive");
            }));
        } catch (Exception error) {
            // Some cells may already hold new blocks; prepared stays true, so recover re-runs
            // apply in recovery mode.
            job.failed = true;
            job.applying = false;
            result.accept("recovery_required");
        } finally {
            // Removed rather than set to false so the thread-local entry does not linger on the
            // server thread.
            APPLYING.remove();
        }
    }

    public static void stop(MinecraftServer server) {
        for (Job job : JOBS.getOrDefault(server, Map.of()).values()) {
            try {
                // Waits up to 30 seconds per job; a job that fails or times out keeps its intent
                // file for the next start.
                job.io.get(30, TimeUnit.SECONDS);
            } catch (Exception error) {
                LoggerFactory.getLogger("ForestCreations").error("Placement intent retained for explicit recovery");
            }
        }
        ExecutorService executor = WRITERS.remove(server);
        // shutdown still runs tasks already queued on the writer.
        if (executor != null) executor.shutdown();
        JOBS.remove(server);
        INVALID.remove(server);
    }

    private CreationPlacement() {
    }
}
