/*
 * Runs each catapult launch as a multi-phase commit, one pending entry per device per server.
 * launch writes a compressed NBT receipt on a per-server writer thread and debits nothing. tick
 * then moves the entry through its phases: apply debits the node and spawns the payload,
 * checkpoint stores its entity chunk, a ready mark is saved, and the receipt is deleted; an
 * expired or operator-less shot goes to refund instead. start reloads leftover receipts as
 * recovered entries so a launch that was already debited gets refunded. Impacts are held until a
 * save completes, and start must run before ready returns true.
 */
package dev.braritec.rpg.industry.siege.catapult;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.settlement.mixin.ColonyEntityLevelAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityManagerAccess;
import dev.braritec.rpg.settlement.mixin.ColonyEntityStorageAccess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CatapultCommit {
    /**
     * Holds the receipt contents; winding is taken from the node and recovery from config at
     * launch so apply and refund use the values paid under. The codec ranges (slot 0–8, winding 4–8, recovery
     * 100–400) make an out-of-range receipt fail to parse, which start treats as invalid.
     */
    private record Launch(CatapultShot shot, int slot, ItemStack before, int winding, int recovery) {
        static final Codec<Launch> CODEC = RecordCodecBuilder.create(i -> i.group(
                CatapultShot.CODEC.fieldOf("shot").forGetter(Launch::shot),
                Codec.intRange(0, 8).fieldOf("slot").forGetter(Launch::slot),
                ItemStack.CODEC.fieldOf("before").forGetter(Launch::before),
                Codec.intRange(4, 8).fieldOf("winding").forGetter(Launch::winding),
                Codec.intRange(100, 400).fieldOf("recovery").forGetter(Launch::recovery)).apply(i, Launch::new));

        /**
         * Rejects stock that is not accepted ammunition or differs from the shot's ammunition. It
         * copies before so later changes to the node's slot cannot alter the receipt.
         */
        Launch {
            if (!CatapultAmmunition.accepts(before) || !ItemStack.isSameItemSameComponents(before, shot.ammunition())) {
                throw new IllegalArgumentException("Catapult stock identity");
            }
            before = before.copy();
        }

        /**
         * Expected slot contents once one item is paid: a stack of 5 gives 4, and a single item
         * gives an empty stack.
         */
        ItemStack after() {
            ItemStack result = before.copy();
            result.shrink(1);
            return result;
        }
    }

    /**
     * Tracks one device's launch in flight. tick acts only when future is done, bytes are kept so
     * a failed phase 0 write can be resubmitted, and recovered marks entries reloaded by start.
     */
    private static final class Pending {
        final Launch launch;
        final Path path;
        final byte[] bytes;
        final boolean recovered;
        CompletableFuture<?> future;
        // 0 receipt write, 1 entity checkpoint, 2 ready save, 3 receipt delete, 4 refund save
        int phase;
        /**
         * retries counts failed futures of the current step, and the fourth failure fences the
         * entry. retryAt is in game ticks of the shot's level. A non-empty fault stops all
         * processing for this server run, while the receipt stays on disk.
         */
        int retries;
        long retryAt;
        String fault = "";

        Pending(Launch value, Path path, byte[] bytes, CompletableFuture<?> future, boolean recovered) {
            this.launch = value;
            this.path = path;
            this.bytes = bytes;
            this.future = future;
            this.recovered = recovered;
        }
    }

    /**
     * A hit held back until the save scheduled in impact finishes. Recipients are precomputed so
     * the effect applies to the set chosen at hit time, and retryAt here counts server ticks, not
     * level game time.
     */
    private static final class Impact {
        final ItemEntity arrow;
        final CatapultShot shot;
        final HitResult hit;
        final List<UUID> recipients;
        CompletableFuture<?> future;
        int retries;
        long retryAt;
        boolean fault;

        Impact(
                ItemEntity arrow,
                CatapultShot shot,
                HitResult hit,
                List<UUID> recipients,
                CompletableFuture<?> future) {
            this.arrow = arrow;
            this.shot = shot;
            this.hit = hit;
            this.recipients = recipients;
            this.future = future;
        }
    }

    /**
     * All state is kept per server in weak maps. Pending entries use insertion order because tick
     * re-inserts each entry it processes, which sends it to the back of the queue.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Pending>> PENDING = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, Impact>> IMPACTS = new WeakHashMap<>();
    private static final Map<MinecraftServer, ExecutorService> WRITERS = new WeakHashMap<>();
    /**
     * INVALID is set when receipt recovery fails and STARTED by start; ready needs the server in
     * STARTED and not in INVALID.
     */
    private static final Set<MinecraftServer> INVALID = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<MinecraftServer> STARTED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Logger LOG = LoggerFactory.getLogger("ForestSiege");

    private static LinkedHashMap<UUID, Pending> pending(MinecraftServer s) {
        return PENDING.computeIfAbsent(s, k -> new LinkedHashMap<>());
    }

    private static Map<UUID, Impact> impacts(MinecraftServer s) {
        return IMPACTS.computeIfAbsent(s, k -> new LinkedHashMap<>());
    }

    private static Path directory(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("siege/catapult-pending");
    }

    /**
     * One single-threaded daemon executor per server, so writes and deletes of the same receipt
     * run in the order they were submitted. Being a daemon, it does not keep the JVM alive.
     */
    private static ExecutorService writer(MinecraftServer s) {
        return WRITERS.computeIfAbsent(
                s,
                k -> Executors.newSingleThreadExecutor(r -> {
                    Thread t = new Thread(r, "Forest-catapult-checkpoint");
                    t.setDaemon(true);
                    return t;
                }));
    }

    /**
     * Null bytes means delete the receipt. An IOException is wrapped so the future completes
     * exceptionally, which tick then sees and retries.
     */
    private static CompletableFuture<?> io(MinecraftServer s, Path path, byte[] bytes) {
        return CompletableFuture.runAsync(
                () -> {
                    try {
                        if (bytes == null) {
                            Files.deleteIfExists(path);
                        } else {
                            ArenaFiles.atomic(path, bytes);
                        }
                    } catch (IOException e) {
                        throw new CompletionException(e);
                    }
                },
                writer(s));
    }

    private static byte[] encode(MinecraftServer s, Launch launch) throws IOException {
        CompoundTag tag = (CompoundTag) Launch.CODEC
                .encodeStart(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), launch)
                .getOrThrow();
        // start rejects any receipt whose schema is not 1.
        tag.putInt("schema", 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        // Same 32768-byte bound that start enforces on file size, so any receipt written here can
        // be read back.
        if (out.size() > 32768) {
            throw new IOException("Catapult receipt bound");
        }
        return out.toByteArray();
    }

    public static boolean ready(MinecraftServer s) {
        return STARTED.contains(s) && !INVALID.contains(s);
    }

    /**
     * Counts pending launches whose shot dimension string matches this level. launch adds live
     * projectiles to this total and checks it against the per-world cap.
     */
    public static int queued(ServerLevel l) {
        return (int) pending(l.getServer()).values().stream()
                .filter(p -> p.launch.shot().dimension().equals(l.dimension().identifier().toString()))
                .count();
    }

    /**
     * True while a pending launch or an impact awaiting save has its origin at this position in
     * this level.
     */
    public static boolean blocks(ServerLevel l, BlockPos pos) {
        return pending(l.getServer()).values().stream()
                        .anyMatch(p -> p.launch.shot().dimension().equals(l.dimension().identifier().toString())
                                && p.launch.shot().origin().equals(pos))
                || impacts(l.getServer()).values().stream()
                        .anyMatch(p -> p.shot.dimension().equals(l.dimension().identifier().toString())
                                && p.shot.origin().equals(pos));
    }

    /**
     * A carrier is frozen while its device has a pending entry outside delete phase 3, or while
     * its shot has an impact waiting on a save. Phase 3 is excluded because the ready mark was
     * already saved before deletion starts.
     */
    public static boolean frozen(Entity e) {
        if (!(e.level() instanceof ServerLevel l)
                || !(e instanceof CatapultCarrier c)
                || c.forest$catapultShot() == null) {
            return false;
        }
        CatapultShot shot = c.forest$catapultShot();
        Pending p = pending(l.getServer()).get(shot.device());
        return (p != null && p.phase != 3) || impacts(l.getServer()).containsKey(shot.shot());
    }

    private static ServerLevel level(MinecraftServer s, CatapultShot shot) {
        return s.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(shot.dimension())));
    }

    /**
     * Returns the ledger node only if it matches on every point: not retired, catapult kind, same
     * owner, dimension and position, chunk loaded, and the block entity there carries the node's
     * id. Otherwise it returns null, so apply waits, refund throws and impact discards the shot.
     */
    public static ElectricNode node(ServerLevel l, CatapultShot shot) {
        ElectricState state = ElectricService.ledger();
        ElectricNode n = state == null ? null : state.node(shot.device());
        return l.dimension().identifier().toString().equals(shot.dimension())
                        && n != null
                        && !n.retired
                        && n.kind.equals("braritec_rpg:electric_support_catapult")
                        && n.owner.equals(shot.owner())
                        && n.dimension.equals(shot.dimension())
                        && n.pos.equals(shot.origin())
                        && l.hasChunkAt(n.pos)
                        && l.getBlockEntity(n.pos) instanceof ElectricBlockEntity be
                        && be.electricId().equals(n.id)
                ? n
                : null;
    }

    /**
     * Marks the electric ledger dirty and schedules a data-storage save. The returned future gates
     * the next phase in tick.
     */
    private static CompletableFuture<?> save(MinecraftServer s) {
        ElectricState.get(s).setDirty();
        return s.getDataStorage().scheduleSave();
    }

    private static boolean entitiesReady(ServerLevel l, BlockPos pos) {
        // Block coordinates are shifted right by 4 to get chunk coordinates; for example x=35,
        // z=-1 gives chunk (2, -1).
        return ((ColonyEntityLevelAccess) l)
                .forest$colonyEntityManager()
                .areEntitiesLoaded(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /**
     * The paid bolt must already exist in the level; a missing one throws, and tick fences the
     * entry. Its entity chunk is stored first and, if that succeeds, a data save runs together
     * with a region-storage synchronize.
     */
    private static CompletableFuture<?> checkpoint(ServerLevel l, Pending p) {
        Entity entity = l.getEntity(p.launch.shot().shot());
        if (entity == null) {
            throw new IllegalStateException("Paid bolt missing before release");
        }
        ColonyEntityManagerAccess access =
                (ColonyEntityManagerAccess) ((ColonyEntityLevelAccess) l).forest$colonyEntityManager();
        BlockPos pos = entity.blockPosition();
        // A false result means the section could not be stored yet, so a failed future sends tick
        // down its retry path.
        if (!access.forest$colonyStoreEntityChunk(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), e -> {})) {
            return CompletableFuture.failedFuture(new IOException("Catapult entity section not ready"));
        }
        if (access.forest$colonyEntityStorage() instanceof ColonyEntityStorageAccess storage) {
            return CompletableFuture.allOf(save(l.getServer()), storage.forest$colonyRegionStorage().synchronize(true));
        }
        return CompletableFuture.failedFuture(new IOException("Catapult entity storage unavailable"));
    }

    /**
     * The maps are registered and STARTED is set before recovery, so any failure below leaves the
     * server started but invalid and ready returns false.
     */
    public static void start(MinecraftServer s) {
        pending(s);
        impacts(s);
        INVALID.remove(s);
        STARTED.add(s);
        try {
            // This call is inside the try, so an exception from it also pauses catapults.
            CatapultSupportState.get(s);
            java.nio.file.Files.createDirectories(directory(s));
            try (var files = java.nio.file.Files.list(directory(s))) {
                // Up to 65 files are taken while only 64 entries fit, so a 65th receipt fails the
                // size check and throws instead of being ignored.
                for (Path receipt : files.filter(p -> p.getFileName()
                                .toString()
                                .endsWith(".nbt"))
                        .limit(65).toList())
                    if (pending(s).size() < 64 && !java.nio.file.Files.isSymbolicLink(receipt)
                            && java.nio.file.Files.size(receipt) <= 32_768) {
                        CompoundTag tag =
                                net.minecraft.nbt.NbtIo.readCompressed(receipt, NbtAccounter.create(2_097_152L));
                        if (tag.getIntOr("schema", 0) != 1) {
                            throw new IOException("Catapult receipt schema");
                        }
                        Launch launch = Launch.CODEC
                                .parse(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag)
                                .getOrThrow();
                        // The file name must be the device UUID plus .nbt, and a device may appear
                        // only once.
                        if (!receipt.getFileName().toString().equals(launch.shot().device() + ".nbt")
                                || pending(s).containsKey(launch.shot().device())) {
                            throw new IOException("Catapult recovery identity");
                        }
                        // An already-completed future lets the first tick go straight to apply in
                        // phase 0. Setting recovered makes a launch that was debited before the
                        // restart get refunded rather than fired.
                        pending(s)
                                .put(
                                        launch.shot().device(),
                                        new Pending(
                                                launch,
                                                receipt,
                                                java.nio.file.Files.readAllBytes(receipt),
                                                CompletableFuture.completedFuture(null),
                                                true));
                    } else {
                        throw new IOException("Catapult recovery bound");
                    }
            }
        } catch (Exception invalid) {
            // One bad receipt pauses every catapult on the server, and every receipt file is left
            // on disk.
            INVALID.add(s);
            LOG.error(
                    "Catapults paused; original receipts retained ({})",
                    invalid.getClass().getSimpleName());
        }
    }

    /**
     * Returns true only after the receipt write is submitted; the stock is debited later in apply,
     * after that write succeeds. The shot sequence must be exactly one past the node's
     * siege_sequence, so siege_sequence 7 accepts only sequence 8. The node must also have wound
     * at least the configured steps.
     */
    public static boolean launch(ServerLevel l, ElectricNode n, CatapultShot shot, int slot, CatapultConfig cfg) {
        MinecraftServer s = l.getServer();
        if (!s.isSameThread()
                || !ready(s)
                || EconomyJournal.checkpoint(s.getDataStorage()) != null
                || pending(s).size() >= 64
                || queued(l) + CatapultProjectiles.count(l, false) >= cfg.activeShotsPerWorld()
                || ColonyCommit.blocks(l, n.pos)
                || n.number("siege_sequence") + 1 != shot.sequence()
                || n.number("siege_wind") < cfg.windingSteps()
                || slot < 0
                || slot > 8
                || !CatapultAmmunition.accepts(n.items.get(slot))
                || CatapultAuthority.operator(l, shot) == null) {
            return false;
        }
        try {
            Launch value = new Launch(shot, slot, n.items.get(slot), (int) n.number("siege_wind"), cfg.recoveryTicks());
            Path path = directory(s).resolve(n.id + ".nbt");
            // A leftover receipt for this node refuses the launch, so existing receipt files are
            // never overwritten.
            if (java.nio.file.Files.exists(path)) {
                return false;
            }
            byte[] bytes = encode(s, value);
            // Starts in phase 0 with the write already in flight on the writer thread.
            pending(s).put(n.id, new Pending(value, path, bytes, io(s, path, bytes), false));
            return true;
        } catch (Exception invalid) {
            LOG.error(
                    "Catapult launch rejected before payment ({})",
                    invalid.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Phase 3: once the delete completes, the final branch of tick drops the entry.
     */
    private static void delete(MinecraftServer s, Pending p) {
        p.phase = 3;
        p.future = io(s, p.path, null);
    }

    /**
     * Throws when the node has no authority, and tick then fences the entry. Restoring only when
     * siege_cancelled is below the sequence makes a repeat refund after a restart skip the item
     * changes.
     */
    private static void refund(ServerLevel l, Pending p) {
        Launch d = p.launch;
        CatapultShot shot = d.shot();
        ElectricNode n = node(l, shot);
        if (n == null) {
            throw new IllegalStateException("Catapult refund lacks authority");
        }
        if (n.number("siege_cancelled") < shot.sequence()) {
            // The slot must still hold exactly the post-payment stack. For example, if 5 were
            // present and 4 are expected but 3 are found, the fence throws.
            if (n.number("siege_sequence") != shot.sequence()
                    || !ItemStack.matches(n.items.get(d.slot()), d.after())) {
                throw new IllegalStateException("Catapult paid stock changed inside fence");
            }
            n.items.set(d.slot(), d.before().copy());
            n.number("siege_wind", d.winding());
            // Setting siege_hit as well means impact discards any bolt of this shot that still
            // lands.
            n.number("siege_cancelled", shot.sequence());
            n.number("siege_hit", shot.sequence());
            n.string("siege_state", "refunded");
        }
        Entity e = l.getEntity(shot.shot());
        if (e != null) {
            e.discard();
        }
        // Phase 4 saves the restored node; tick then deletes the receipt.
        p.phase = 4;
        p.future = save(l.getServer());
    }

    /**
     * Runs once the receipt write succeeded. A missing node or unloaded start chunk returns with
     * phase 0 unchanged, so tick calls apply again on a later turn.
     */
    private static void apply(ServerLevel l, Pending p) {
        Launch d = p.launch;
        CatapultShot shot = d.shot();
        ElectricNode n = node(l, shot);
        if (n == null) {
            return;
        }
        Entity e = l.getEntity(shot.shot());
        if (n.number("siege_cancelled") >= shot.sequence()) {
            if (e != null) {
                e.discard();
            }
            delete(l.getServer(), p);
            return;
        }
        // Already marked ready, so the launch finished before and only the receipt remains to
        // remove.
        if (n.number("siege_ready") >= shot.sequence()) {
            delete(l.getServer(), p);
            return;
        }
        if (!l.hasChunkAt(BlockPos.containing(shot.start()))
                || !entitiesReady(l, BlockPos.containing(shot.start()))) {
            return;
        }
        if (e != null
                && (!(e instanceof ItemEntity)
                        || !(e instanceof CatapultCarrier c)
                        || c.forest$catapultShot() == null
                        || !c.forest$catapultShot().shot().equals(shot.shot())
                        || !c.forest$catapultShot().device().equals(shot.device())
                        || c.forest$catapultShot().sequence() != shot.sequence())) {
            throw new IllegalStateException("Catapult projectile identity conflict");
        }
        // A recovered receipt whose sequence was already advanced was debited before the restart,
        // so it is refunded rather than fired.
        if (p.recovered && n.number("siege_sequence") == shot.sequence()) {
            refund(l, p);
            return;
        }
        // The node is one step behind, so the debit has not happened yet and the stock and winding
        // must still match the receipt exactly.
        if (n.number("siege_sequence") == shot.sequence() - 1) {
            if (!ItemStack.matches(n.items.get(d.slot()), d.before()) || n.number("siege_wind") != d.winding()) {
                throw new IllegalStateException("Catapult stock changed inside launch fence");
            }
            // With no payload and the launch recovered, without an operator, or expired, the
            // receipt is dropped without charging.
            if (e == null
                    && (p.recovered
                            || CatapultAuthority.operator(l, shot) == null
                            || l.getGameTime() >= shot.expires())) {
                delete(l.getServer(), p);
                return;
            }
            // The debit itself: for example, a stack of 5 becomes 4, winding resets to 0, and at
            // game time 1000 with recovery 200 siege_wait becomes 1200.
            n.items.set(d.slot(), d.after());
            n.number("siege_wind", 0);
            n.number("siege_sequence", shot.sequence());
            n.number("siege_wait", l.getGameTime() + d.recovery());
            n.string("siege_state", "launching");
            ElectricState.get(l.getServer()).setDirty();
        } else if (n.number("siege_sequence") != shot.sequence()
                || !ItemStack.matches(n.items.get(d.slot()), d.after())) {
            throw new IllegalStateException("Catapult stock receipt conflict");
        }
        if (e == null) {
            // The payload reuses the shot UUID so checkpoint, refund and impact find it by
            // getEntity. It also cannot be picked up while in flight.
            ItemEntity payload = new ItemEntity(
                    l, shot.start().x, shot.start().y, shot.start().z, shot.ammunition());
            payload.setUUID(shot.shot());
            payload.setNeverPickUp();
            ((CatapultCarrier) payload).forest$catapultShot(shot);
            payload.setDeltaMovement(shot.velocity());
            if (!l.addFreshEntity(payload)) {
                throw new IllegalStateException("Catapult native payload rejected");
            }
        }
        p.phase = 1;
        p.future = checkpoint(l, p);
    }

    /**
     * Nothing runs while the economy journal has an open checkpoint. Each loop handles at most 4
     * entries per tick.
     */
    public static void tick(MinecraftServer s) {
        if (!ready(s) || EconomyJournal.checkpoint(s.getDataStorage()) != null) {
            return;
        }
        int budget = 4;
        // Keys are copied because entries are removed and re-inserted while iterating.
        for (UUID id : List.copyOf(pending(s).keySet())) {
            if (budget == 0) {
                break;
            }
            Pending p = pending(s).get(id);
            if (p == null || !p.fault.isEmpty() || !p.future.isDone()) {
                continue;
            }
            ServerLevel l = level(s, p.launch.shot());
            if (l == null
                    || !l.hasChunkAt(p.launch.shot().origin())
                    || l.getGameTime() < p.retryAt) {
                continue;
            }
            budget--;
            // Removing and re-adding sends this entry to the back so other devices get a turn on
            // the next tick.
            pending(s).remove(id);
            pending(s).put(id, p);
            try {
                if (p.future.isCompletedExceptionally()) {
                    // Failures one to three are resubmitted 100 game ticks later using the current
                    // phase's action; the fourth sets the fault.
                    if (++p.retries > 3) {
                        p.fault = "checkpoint_failed";
                        continue;
                    }
                    p.retryAt = l.getGameTime() + 100;
                    p.future =
                            switch (p.phase) {
                                case 0 -> io(s, p.path, p.bytes);
                                case 1 -> checkpoint(l, p);
                                case 2, 4 -> save(s);
                                default -> io(s, p.path, null);
                            };
                    continue;
                }
                // The future is done and did not fail, so join returns at once.
                p.future.join();
                p.retries = 0;
                if (p.phase == 0) apply(l, p);
                else if ((p.phase == 1 || p.phase == 2)
                        && (l.getGameTime() >= p.launch.shot().expires()
                                || CatapultAuthority.operator(l, p.launch.shot()) == null)) refund(l, p);
                else if (p.phase == 1) {
                    ElectricNode n = node(l, p.launch.shot());
                    // Without the node the entry stays in phase 1 and is tried again later.
                    if (n == null) continue;
                    // The ready mark is what lets impact accept the hit; the save in phase 2
                    // persists it before the receipt is deleted.
                    n.number("siege_ready", p.launch.shot().sequence());
                    p.phase = 2;
                    p.future = save(s);
                } else if (p.phase == 2 || p.phase == 4) delete(s, p);
                else pending(s).remove(id);
            } catch (Exception invalid) {
                // Any exception fences only this entry; the other entries keep advancing.
                p.fault = "recovery_conflict";
                LOG.error(
                        "Catapult fenced; original receipt retained for {} ({})",
                        id,
                        invalid.getClass().getSimpleName());
            }
        }
        budget = 4;
        // Impacts have their own budget of 4 per tick.
        for (UUID id : List.copyOf(impacts(s).keySet())) {
            if (budget == 0) {
                break;
            }
            Impact impact = impacts(s).get(id);
            if (impact == null || impact.fault || s.getTickCount() < impact.retryAt || !impact.future.isDone()) {
                continue;
            }
            budget--;
            if (impact.future.isCompletedExceptionally()) {
                if (++impact.retries > 3) {
                    impact.fault = true;
                    LOG.error("Catapult impact checkpoint failed; impact remains fenced for {}", id);
                    continue;
                }
                impact.retryAt = s.getTickCount() + 100;
                impact.future = save(s);
                continue;
            }
            // The impact is removed before applying it, so an effect that throws is not applied
            // again on a later tick.
            impacts(s).remove(id);
            ServerLevel l = level(s, impact.shot);
            try {
                if (l != null && impact.arrow.isAlive()) {
                    CatapultProjectiles.applyImpact(l, impact.arrow, impact.shot, impact.hit, impact.recipients);
                }
            } catch (Throwable e) {
                // On failure potion ammunition is removed, while other ammunition becomes an
                // ordinary still item that can be picked up; the error is then rethrown.
                if (CatapultAmmunition.potion(impact.shot.ammunition())) {
                    impact.arrow.discard();
                } else if (impact.arrow.isAlive()) {
                    ((CatapultCarrier) impact.arrow).forest$catapultShot(null);
                    impact.arrow.setDeltaMovement(Vec3.ZERO);
                    impact.arrow.setPickUpDelay(0);
                }
                throw e;
            }
            if (CatapultAmmunition.potion(impact.shot.ammunition())) {
                impact.arrow.discard();
            } else if (impact.arrow.isAlive()) {
                ((CatapultCarrier) impact.arrow).forest$catapultShot(null);
                impact.arrow.setDeltaMovement(Vec3.ZERO);
                impact.arrow.setPickUpDelay(0);
            }
        }
    }

    /**
     * A UUID mismatch or stale sequence discards the item. A shot that was refunded already has
     * siege_hit set and is discarded here.
     */
    public static void impact(ServerLevel l, ItemEntity arrow, CatapultShot shot, HitResult hit) {
        if (!shot.shot().equals(arrow.getUUID())) {
            arrow.discard();
            return;
        }
        ElectricNode n = node(l, shot);
        if (n == null
                || n.number("siege_ready") < shot.sequence()
                || n.number("siege_sequence") != shot.sequence()
                || n.number("siege_hit") >= shot.sequence()) {
            arrow.discard();
            return;
        }
        // While frozen or paused the item is left untouched, so a later impact call for it can
        // still go through.
        if (frozen(arrow) || !ready(l.getServer())) {
            return;
        }
        arrow.setPos(hit.getLocation());
        arrow.setDeltaMovement(Vec3.ZERO);
        // Recording the hit before the save means a second impact for this sequence fails the
        // siege_hit check and is discarded.
        n.number("siege_hit", shot.sequence());
        List<UUID> recipients = CatapultProjectiles.prepareSupport(l, shot, hit);
        impacts(l.getServer()).put(shot.shot(), new Impact(arrow, shot, hit, recipients, save(l.getServer())));
    }

    /**
     * Returns an empty string when the device has no pending entry, "checkpoint" while an entry is
     * in progress, and otherwise its fault code.
     */
    public static String fault(ServerLevel l, UUID id) {
        Pending p = pending(l.getServer()).get(id);
        return p == null ? "" : (p.fault.isEmpty() ? "checkpoint" : p.fault);
    }

    /**
     * Waits up to 10 seconds for queued writes and keeps the interrupt flag if interrupted. All
     * in-memory state is then dropped, but receipt files stay on disk for the next start.
     */
    public static void stop(MinecraftServer s) {
        ExecutorService executor = WRITERS.remove(s);
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)) {
                    LOG.warn("Catapult recovery writer still closing");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        PENDING.remove(s);
        IMPACTS.remove(s);
        INVALID.remove(s);
        STARTED.remove(s);
    }

    private CatapultCommit() {}
}
