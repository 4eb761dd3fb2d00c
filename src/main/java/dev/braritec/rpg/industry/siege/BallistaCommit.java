/*
 * Runs a crash-safe protocol for ballista shots so that ammunition is charged, the bolt exists and
 * the device is confirmed in a fixed order, with a way back through a refund. launch() checks the
 * request and writes a compressed receipt to disk on a single writer thread. tick() then moves
 * each receipt through its phases: debit and spawn the bolt, save the entity chunk and world data,
 * mark the device ready, and delete the receipt. start() reloads any receipts left on disk as
 * recovered entries. impact() and the second loop of tick() hold each hit until a save completes,
 * and only then apply it. All state is kept per server and is cleared by stop().
 */
package dev.braritec.rpg.industry.siege;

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
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each stage that can fail retries its future at most three times before the entry is fenced with
 * a fault, and the original receipt is left in place.
 */
public final class BallistaCommit {
    /**
     * Receipt written before any stock is taken: the shot, the inventory slot, the stack as it was
     * before payment, and the wind and recovery values to restore or apply.
     */
    private record Launch(BallistaShot shot, int slot, ItemStack before, int winding, int recovery) {
        /**
         * Codec.intRange validates in both directions, so a winding outside 3..6, a recovery
         * outside 60..240 or a slot outside 0..8 makes encode() throw and launch() return false; a
         * receipt on disk with such values fails to parse in start().
         */
        static final Codec<Launch> CODEC = RecordCodecBuilder.create(i -> i.group(
                BallistaShot.CODEC.fieldOf("shot").forGetter(Launch::shot),
                Codec.intRange(0, 8).fieldOf("slot").forGetter(Launch::slot),
                ItemStack.CODEC.fieldOf("before").forGetter(Launch::before),
                Codec.intRange(3, 6).fieldOf("winding").forGetter(Launch::winding),
                Codec.intRange(60, 240).fieldOf("recovery").forGetter(Launch::recovery)
        ).apply(i, Launch::new));
        /**
         * Refuses to build a receipt whose stack is not accepted ammunition or differs in item or
         * components from the shot's ammunition, so a receipt can only describe the exact stock
         * being fired.
         */
        Launch {
            if (!BallistaAmmunition.accepts(before)
                    || !ItemStack.isSameItemSameComponents(before, shot.ammunition())) {
                throw new IllegalArgumentException("Ballista stock identity");
            }
            // The stack is copied so later changes to the node's inventory cannot alter the
            // recorded pre-payment stock.
            before = before.copy();
        }

        /**
         * Derives the post-payment stack from the stored one, for example a count of 16 gives 15;
         * a count of 1 gives an empty stack.
         */
        ItemStack after() {
            ItemStack result = before.copy();
            result.shrink(1);
            return result;
        }
    }

    /**
     * In-memory state of one receipt; phase says which asynchronous step future belongs to, so a
     * failed future can be reissued for the same step.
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
         * Counts failed attempts of the current step; the fourth failure sets fault and stops
         * processing.
         */
        int retries;
        long retryAt;
        /**
         * Empty while healthy; once set, tick() skips the entry for the life of the server and
         * fault() reports the code.
         */
        String fault = "";
        Pending(Launch value, Path path, byte[] bytes, CompletableFuture<?> p, boolean recovered) {
            launch = value;
            this.path = path;
            this.bytes = bytes;
            future = p;
            this.recovered = recovered;
        }
    }

    /**
     * A hit held back until the save that records siege_hit completes; anchorPaid carries the
     * result of prepareAnchor into the later applyImpact call.
     */
    private static final class Impact {
        final AbstractArrow arrow;
        final BallistaShot shot;
        final HitResult hit;
        final boolean anchorPaid;
        CompletableFuture<?> future;
        int retries;
        long retryAt;
        boolean fault;
        Impact(AbstractArrow arrow, BallistaShot shot, HitResult hit, boolean anchorPaid, CompletableFuture<?> p) {
            this.arrow = arrow;
            this.shot = shot;
            this.hit = hit;
            this.anchorPaid = anchorPaid;
            future = p;
        }
    }

    /**
     * Keyed weakly by server so state never leaks across server instances. Insertion order is used
     * for round-robin scheduling in tick().
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Pending>> PENDING = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<UUID, Impact>> IMPACTS = new WeakHashMap<>();
    /**
     * One writer per server, so receipt writes and deletes run one at a time in submission order.
     */
    private static final Map<MinecraftServer, ExecutorService> WRITERS = new WeakHashMap<>();
    /**
     * A server in INVALID stays paused (ready() false) until start() is called again; STARTED
     * marks that start() has run.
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
        return s.getWorldPath(LevelResource.ROOT).resolve("siege/ballista-pending");
    }
    /**
     * Daemon thread, so a writer still running does not keep the JVM alive; stop() waits for it
     * for a limited time.
     */
    private static ExecutorService writer(MinecraftServer s) {
        return WRITERS.computeIfAbsent(s, k -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Forest-ballista-checkpoint");
            t.setDaemon(true);
            return t;
        }));
    }
    /**
     * A null byte array means delete the receipt. An IOException is wrapped so the returned future
     * completes exceptionally and tick() sees it as a retryable failure.
     */
    private static CompletableFuture<?> io(MinecraftServer s, Path path, byte[] bytes) {
        return CompletableFuture.runAsync(() -> {
            try {
                if (bytes == null) Files.deleteIfExists(path);
                else ArenaFiles.atomic(path, bytes);
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, writer(s));
    }

    /**
     * Adds schema 1, which start() requires, and rejects any compressed receipt over 32 KiB, the
     * same bound start() enforces when reading.
     */
    private static byte[] encode(MinecraftServer s, Launch launch) throws IOException {
        CompoundTag tag = (CompoundTag) Launch.CODEC
                .encodeStart(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), launch)
                .getOrThrow();
        tag.putInt("schema", 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, out);
        if (out.size() > 32 * 1024) throw new IOException("Ballista receipt bound");
        return out.toByteArray();
    }
    /**
     * True only after start() has run and recovery did not fail.
     */
    public static boolean ready(MinecraftServer s) {
        return STARTED.contains(s) && !INVALID.contains(s);
    }

    /**
     * Reports whether a receipt or a held impact still refers to a ballista at this position in
     * this dimension.
     */
    public static boolean blocks(ServerLevel l, BlockPos pos) {
        return pending(l.getServer()).values().stream().anyMatch(p ->
                p.launch.shot().dimension().equals(l.dimension().identifier().toString())
                        && p.launch.shot().origin().equals(pos))
                || impacts(l.getServer()).values().stream().anyMatch(p ->
                p.shot.dimension().equals(l.dimension().identifier().toString())
                        && p.shot.origin().equals(pos));
    }

    /**
     * An entity counts as frozen while its device has a receipt in any phase other than delete
     * (3), or while its shot has a held impact; && binds tighter than ||, so either condition
     * alone suffices.
     */
    public static boolean frozen(Entity e) {
        if (!(e.level() instanceof ServerLevel l)
                || !(e instanceof BallistaCarrier c) || c.forest$ballistaShot() == null) return false;
        BallistaShot shot = c.forest$ballistaShot();
        Pending p = pending(l.getServer()).get(shot.device());
        return p != null && p.phase != 3 || impacts(l.getServer()).containsKey(shot.shot());
    }
    private static ServerLevel level(MinecraftServer s, BallistaShot shot) {
        return s.getLevel(ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(shot.dimension())));
    }
    /**
     * Returns the ledger node only if it is live, is a mooring ballista, matches the shot's owner,
     * dimension and origin, sits in a loaded chunk, and has a block entity carrying the same
     * electric id; otherwise it returns null, so callers wait or refuse.
     */
    public static ElectricNode node(ServerLevel l, BallistaShot shot) {
        ElectricState state = ElectricService.ledger();
        ElectricNode n = state == null ? null : state.node(shot.device());
        return n == null || n.retired || !n.kind.equals("braritec_rpg:electric_mooring_ballista")
                || !n.owner.equals(shot.owner())
                || !n.dimension.equals(shot.dimension()) || !n.pos.equals(shot.origin())
                || !l.hasChunkAt(n.pos) || !(l.getBlockEntity(n.pos)
                instanceof ElectricBlockEntity be) || !be.electricId().equals(n.id)
                ? null : n;
    }
    /**
     * Marks the electric ledger dirty first so that the scheduled data-storage save includes it.
     */
    private static CompletableFuture<?> save(MinecraftServer s) {
        ElectricState.get(s).setDirty();
        return s.getDataStorage().scheduleSave();
    }

    /**
     * Converts block to chunk coordinates with an arithmetic shift, so x 37 gives 2 and x -1 gives
     * -1.
     */
    private static boolean entitiesReady(ServerLevel l, BlockPos pos) {
        return ((ColonyEntityLevelAccess) l).forest$colonyEntityManager().areEntitiesLoaded(
                ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    /**
     * Makes the spawned bolt durable: it stores the chunk section holding the entity, then saves
     * world data and flushes region storage; the result completes only when both are done.
     */
    private static CompletableFuture<?> checkpoint(ServerLevel l, Pending p) {
        Entity entity = l.getEntity(p.launch.shot().shot());
        // This throws instead of returning a failed future, so a missing bolt in phase 1 becomes a
        // fault in tick() rather than a retry.
        if (entity == null) throw new IllegalStateException("Paid bolt missing before release");
        ColonyEntityManagerAccess access = (ColonyEntityManagerAccess)
                ((ColonyEntityLevelAccess) l).forest$colonyEntityManager();
        BlockPos pos = entity.blockPosition();
        // The no-op consumer only forces the store; false means the section cannot be stored yet,
        // and the returned failed future lets tick() retry.
        if (!access.forest$colonyStoreEntityChunk(
                ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), store -> {})) {
            return CompletableFuture.failedFuture(new IOException("Ballista entity section not ready"));
        }
        if (!(access.forest$colonyEntityStorage() instanceof ColonyEntityStorageAccess storage)) {
            return CompletableFuture.failedFuture(new IOException("Ballista entity storage unavailable"));
        }
        return CompletableFuture.allOf(
                save(l.getServer()),
                storage.forest$colonyRegionStorage().synchronize(true)
        );
    }

    /**
     * Resets the pause flag and reloads receipts left from a previous run. Any unexpected file,
     * bound or identity makes the whole server invalid rather than skipping that file, and the
     * files stay on disk.
     */
    public static void start(MinecraftServer s) {
        pending(s);
        impacts(s);
        INVALID.remove(s);
        STARTED.add(s);
        try {
            BallistaControlState.get(s);
            Files.createDirectories(directory(s));
            try (Stream<Path> files = Files.list(directory(s))) {
                // At most 65 files are read, which is one more than the limit of 64, so the 65th
                // file finds 64 entries loaded and triggers the bound error instead of being
                // silently ignored.
                for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".nbt"))
                        .limit(65).toList()) {
                    if (pending(s).size() >= 64 || Files.isSymbolicLink(file)
                            || Files.size(file) > 32 * 1024) throw new IOException("Ballista recovery bound");
                    // The parser's memory budget is 2L << 20, that is 2,097,152 bytes.
                    CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(2L << 20));
                    if (tag.getIntOr("schema", 0) != 1) {
                        throw new IOException("Ballista receipt schema");
                    }
                    Launch launch = Launch.CODEC.parse(s.registryAccess()
                            .createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
                    // The file name must be the device UUID, matching the key used in the pending
                    // map, and one device may have only one receipt.
                    if (!file.getFileName().toString().equals(launch.shot().device() + ".nbt")
                            || pending(s).containsKey(launch.shot().device())) {
                        throw new IOException("Ballista recovery identity");
                    }
                    pending(s).put(launch.shot().device(), new Pending(
                            launch, file, Files.readAllBytes(file),
                            CompletableFuture.completedFuture(null), true));
                }
            }
        } catch (Exception invalid) {
            // Only the exception type is logged.
            INVALID.add(s);
            LOG.error("Ballistas paused; original receipts retained ({})",
                    invalid.getClass().getSimpleName());
        }
    }

    /**
     * Accepts a shot only as the next sequence, for example siege_sequence 4 and shot sequence 5,
     * with enough wind, a valid ammunition slot and an operator. It takes no stock here; it only
     * starts the receipt write, and payment happens in apply() once the write succeeds.
     */
    public static boolean launch(ServerLevel l, ElectricNode n, BallistaShot shot,
                                 int slot, BallistaConfig cfg) {
        MinecraftServer s = l.getServer();
        // The economy journal checkpoint and ColonyCommit.blocks must both be clear, so a launch
        // never starts while those commits are open for this position.
        if (!s.isSameThread() || !ready(s)
                || EconomyJournal.checkpoint(s.getDataStorage()) != null
                || pending(s).size() >= 64
                || ColonyCommit.blocks(l, n.pos)
                || n.number("siege_sequence") + 1 != shot.sequence()
                || n.number("siege_wind") < cfg.windingSteps()
                || slot < 0 || slot > 8
                || !BallistaAmmunition.accepts(n.items.get(slot))
                || BallistaAuthority.operator(l, shot) == null) return false;
        try {
            Launch value = new Launch(shot, slot, n.items.get(slot),
                    cfg.windingSteps(), cfg.recoveryTicks());
            Path path = directory(s).resolve(n.id + ".nbt");
            // A receipt file that still exists, even one no longer in memory, means an earlier
            // shot for this device is unresolved, so a new launch is refused.
            if (Files.exists(path)) return false;
            byte[] bytes = encode(s, value);
            // Entry starts in phase 0 with the write already submitted; tick() acts on it only
            // when that write is done.
            pending(s).put(n.id, new Pending(value, path, bytes, io(s, path, bytes), false));
            return true;
        } catch (Exception invalid) {
            LOG.error("Ballista launch rejected before payment ({})",
                    invalid.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Phase 3 deletes the receipt; when the delete completes, tick() drops the entry.
     */
    private static void delete(MinecraftServer s, Pending p) {
        p.phase = 3;
        p.future = io(s, p.path, null);
    }

    /**
     * Restores the recorded stack and wind and marks the sequence cancelled and hit. The
     * siege_cancelled guard makes a second attempt skip the restore, so stock is never returned
     * twice.
     */
    private static void refund(ServerLevel l, Pending p) {
        Launch launch = p.launch;
        BallistaShot shot = launch.shot();
        ElectricNode n = node(l, shot);
        if (n == null) throw new IllegalStateException("Ballista refund lacks authority");
        // Before restoring, the node must still show exactly the post-payment state, for example
        // 15 arrows when 16 were recorded; any other content is treated as a conflict and the
        // entry is fenced.
        if (n.number("siege_cancelled") < shot.sequence()) {
            if (n.number("siege_sequence") != shot.sequence()
                    || !ItemStack.matches(n.items.get(launch.slot()), launch.after())) {
                throw new IllegalStateException("Ballista paid stock changed inside fence");
            }
            n.items.set(launch.slot(), launch.before().copy());
            n.number("siege_wind", launch.winding());
            n.number("siege_cancelled", shot.sequence());
            n.number("siege_hit", shot.sequence());
            n.string("siege_state", "refunded");
        }
        // The bolt is removed whether or not the restore ran, then phase 4 saves the refunded
        // state before the receipt is deleted.
        Entity e = l.getEntity(shot.shot());
        if (e != null) e.discard();
        p.phase = 4;
        p.future = save(l.getServer());
    }

    /**
     * Phase 0 step, run after the receipt is on disk; it may return with nothing changed and be
     * called again on a later tick.
     */
    private static void apply(ServerLevel l, Pending p) {
        Launch launch = p.launch;
        BallistaShot shot = launch.shot();
        ElectricNode n = node(l, shot);
        // With no valid node the phase stays 0 and its future stays done, so the next tick tries
        // again.
        if (n == null) return;
        Entity e = l.getEntity(shot.shot());
        // A shot already cancelled or confirmed ready needs no work, so the receipt is simply
        // deleted.
        if (n.number("siege_cancelled") >= shot.sequence()) {
            if (e != null) e.discard();
            delete(l.getServer(), p);
            return;
        }
        if (n.number("siege_ready") >= shot.sequence()) {
            delete(l.getServer(), p);
            return;
        }
        // Waits until the chunk and its entities at the start point are loaded, so a bolt that
        // already exists is not mistaken for a missing one.
        if (!l.hasChunkAt(BlockPos.containing(shot.start()))
                || !entitiesReady(l, BlockPos.containing(shot.start()))) return;
        if (e != null && (!(e instanceof Arrow)
                || !(e instanceof BallistaCarrier c)
                || c.forest$ballistaShot() == null
                || !c.forest$ballistaShot().shot().equals(shot.shot())
                || !c.forest$ballistaShot().device().equals(shot.device())
                || c.forest$ballistaShot().sequence() != shot.sequence())) {
            throw new IllegalStateException("Ballista projectile identity conflict");
        }
        // A recovered receipt whose sequence was already advanced means payment happened before a
        // restart but was never confirmed ready, so it is refunded.
        if (p.recovered && n.number("siege_sequence") == shot.sequence()) {
            refund(l, p);
            return;
        }
        // The sequence is one behind, so payment has not happened; the stock and wind must match
        // the receipt exactly before anything is taken.
        if (n.number("siege_sequence") == shot.sequence() - 1) {
            if (!ItemStack.matches(n.items.get(launch.slot()), launch.before())
                    || n.number("siege_wind") != launch.winding()) {
                throw new IllegalStateException("Ballista stock changed inside launch fence");
            }
            // A missing bolt with a recovered receipt, no operator or an expired shot ends the
            // shot with nothing charged.
            if (e == null && (p.recovered
                    || BallistaAuthority.operator(l, shot) == null
                    || l.getGameTime() >= shot.expires())) {
                delete(l.getServer(), p);
                return;
            }
            // The debit: the slot takes the post-payment stack, wind resets to 0, and the next
            // shot waits for recovery ticks from now.
            n.items.set(launch.slot(), launch.after());
            n.number("siege_wind", 0);
            n.number("siege_sequence", shot.sequence());
            n.number("siege_wait", l.getGameTime() + launch.recovery());
            n.string("siege_state", "launching");
            ElectricState.get(l.getServer()).setDirty();
        } else if (n.number("siege_sequence") != shot.sequence()
                || !ItemStack.matches(n.items.get(launch.slot()), launch.after())) {
            throw new IllegalStateException("Ballista stock receipt conflict");
        }
        // The bolt gets the shot's UUID so that checkpoint(), frozen() and impact() can find it;
        // if it is already present, as after a restart, it is reused instead.
        if (e == null) {
            Arrow arrow = new Arrow(l, shot.start().x, shot.start().y, shot.start().z,
                    new ItemStack(Items.ARROW), null);
            arrow.setUUID(shot.shot());
            ServerPlayer actor = l.getServer().getPlayerList().getPlayer(shot.operator());
            if (actor != null) arrow.setOwner(actor);
            arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            arrow.setNoGravity(true);
            ((BallistaCarrier) arrow).forest$ballistaShot(shot);
            arrow.setDeltaMovement(shot.velocity());
            if (!l.addFreshEntity(arrow)) {
                throw new IllegalStateException("Ballista native projectile rejected");
            }
        }
        // Phase 1 persists the bolt and the debit together before the device is marked ready.
        p.phase = 1;
        p.future = checkpoint(l, p);
    }

    /**
     * Handles at most four receipts and four impacts per call; skipped entries do not use up the
     * budget. Nothing runs while paused or while an economy checkpoint is open.
     */
    public static void tick(MinecraftServer s) {
        if (!ready(s) || EconomyJournal.checkpoint(s.getDataStorage()) != null) return;
        int budget = 4;
        for (UUID id : List.copyOf(pending(s).keySet())) {
            if (budget == 0) break;
            Pending p = pending(s).get(id);
            // Faulted entries and unfinished futures are skipped; retryAt delays a reissued step
            // by 100 game ticks of that level.
            if (p == null || !p.fault.isEmpty() || !p.future.isDone()) continue;
            ServerLevel l = level(s, p.launch.shot());
            if (l == null || !l.hasChunkAt(p.launch.shot().origin())
                    || l.getGameTime() < p.retryAt) continue;
            budget--;
            // Moving the entry to the end of the insertion order makes other devices come first
            // next tick, so four busy entries cannot starve the rest.
            pending(s).remove(id);
            pending(s).put(id, p);
            try {
                if (p.future.isCompletedExceptionally()) {
                    if (++p.retries > 3) {
                        p.fault = "checkpoint_failed";
                        continue;
                    }
                    p.retryAt = l.getGameTime() + 100;
                    // The failed step is reissued for its phase: 0 rewrites the receipt, 1
                    // checkpoints again, 2 and 4 save again, 3 deletes again.
                    p.future = switch (p.phase) {
                        case 0 -> io(s, p.path, p.bytes);
                        case 1 -> checkpoint(l, p);
                        case 2, 4 -> save(s);
                        default -> io(s, p.path, null);
                    };
                    continue;
                }
                p.future.join();
                p.retries = 0;
                // Phase 1 or 2 done with the shot expired or the operator gone leads to a refund;
                // phase 1 done otherwise sets siege_ready and saves it as phase 2; phase 2 or 4
                // done deletes the receipt; phase 3 done drops the entry.
                if (p.phase == 0) apply(l, p);
                else if ((p.phase == 1 || p.phase == 2)
                        && (l.getGameTime() >= p.launch.shot().expires()
                            || BallistaAuthority.operator(l, p.launch.shot()) == null)) refund(l, p);
                else if (p.phase == 1) {
                    ElectricNode n = node(l, p.launch.shot());
                    if (n == null) continue;
                    n.number("siege_ready", p.launch.shot().sequence());
                    p.phase = 2;
                    p.future = save(s);
                } else if (p.phase == 2 || p.phase == 4) delete(s, p);
                else pending(s).remove(id);
            } catch (Exception invalid) {
                p.fault = "recovery_conflict";
                LOG.error("Ballista fenced; original receipt retained for {} ({})",
                        id, invalid.getClass().getSimpleName());
            }
        }
        budget = 4;
        // Impact retries are timed by the server tick count, not a level's game time.
        for (UUID id : List.copyOf(impacts(s).keySet())) {
            if (budget == 0) break;
            Impact impact = impacts(s).get(id);
            if (impact == null || impact.fault || s.getTickCount() < impact.retryAt
                    || !impact.future.isDone()) continue;
            budget--;
            if (impact.future.isCompletedExceptionally()) {
                if (++impact.retries > 3) {
                    impact.fault = true;
                    LOG.error("Ballista impact checkpoint failed; impact remains fenced for {}", id);
                    continue;
                }
                impact.retryAt = s.getTickCount() + 100;
                impact.future = save(s);
                continue;
            }
            // Removed before the impact is applied, so a throwing applyImpact cannot run twice,
            // and the finally block always discards the bolt.
            impacts(s).remove(id);
            ServerLevel l = level(s, impact.shot);
            try {
                if (l != null && impact.arrow.isAlive()) {
                    BallistaProjectiles.applyImpact(l, impact.arrow, impact.shot,
                            impact.hit, impact.anchorPaid);
                }
            } finally {
                impact.arrow.discard();
            }
        }
    }

    /**
     * A hit is held only for a bolt whose device is ready for this sequence and has not recorded a
     * hit yet; any other bolt, including one whose UUID does not match the shot, is discarded.
     */
    public static void impact(ServerLevel l, AbstractArrow arrow,
                              BallistaShot shot, HitResult hit) {
        if (!shot.shot().equals(arrow.getUUID())) {
            arrow.discard();
            return;
        }
        ElectricNode n = node(l, shot);
        // For example siege_ready 4 with shot sequence 5 means phase 2 never finished, so the bolt
        // is discarded.
        if (n == null || n.number("siege_ready") < shot.sequence()
                || n.number("siege_sequence") != shot.sequence()
                || n.number("siege_hit") >= shot.sequence()) {
            arrow.discard();
            return;
        }
        // While frozen or paused, the bolt is left untouched and no hit is recorded.
        if (frozen(arrow) || !ready(l.getServer())) return;
        arrow.setPos(hit.getLocation());
        arrow.setDeltaMovement(Vec3.ZERO);
        // siege_hit is set before the save, so a later hit for the same sequence fails the check
        // above.
        n.number("siege_hit", shot.sequence());
        boolean anchorPaid = BallistaProjectiles.prepareAnchor(l, shot, hit);
        impacts(l.getServer()).put(shot.shot(), new Impact(arrow, shot, hit,
                anchorPaid, save(l.getServer())));
    }
    /**
     * Returns an empty string with no receipt, "checkpoint" while one is in progress, or the fault
     * code once fenced.
     */
    public static String fault(ServerLevel l, UUID id) {
        Pending p = pending(l.getServer()).get(id);
        return p == null ? "" : (p.fault.isEmpty() ? "checkpoint" : p.fault);
    }

    /**
     * Waits up to ten seconds for queued writes and keeps the interrupt flag if interrupted; it
     * then clears all state for this server, leaving receipts on disk for the next start().
     */
    public static void stop(MinecraftServer s) {
        ExecutorService executor = WRITERS.remove(s);
        if (executor != null) {
            executor.shutdown();
            try {
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    LOG.warn("Ballista recovery writer still closing");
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

    private BallistaCommit() {
    }
}
