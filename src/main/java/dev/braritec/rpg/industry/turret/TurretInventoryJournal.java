/*
 * Journals every change to the nine stock slots of runic turrets and siege engines, so that a
 * half-finished change can be finished or rolled back from a receipt file. A transfer first checks
 * the player's 36 slots and the node's 9 slots against the caller's "before" lists. It then holds
 * a Transfer keyed by node id, which also blocks that block position, and runs the mutation
 * through an EconomyJournal run method that uses the snapshot, restore and persist callbacks
 * registered under "runic_inventory". tick moves each held transfer from phase 0 (schedule a world
 * save) to phase 1 (await the save, then delete the receipt) to phase 2 (await the delete, then
 * release). start replays leftover receipts through restore, and any failure marks the server
 * INVALID, which stops new transfers; all per-server state lives in weak maps that clear empties.
 */
package dev.braritec.rpg.industry.turret;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.siege.BallistaAuthority;
import dev.braritec.rpg.industry.siege.BallistaMenu;
import dev.braritec.rpg.industry.siege.catapult.CatapultAuthority;
import dev.braritec.rpg.industry.siege.catapult.CatapultMenu;
import dev.braritec.rpg.industry.siege.ram.RamAuthority;
import dev.braritec.rpg.industry.siege.ram.RamMenu;
import dev.braritec.rpg.settlement.exchange.EconomicAttachments;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** Transaction journal for the stock of runic turrets and siege engines. */
public final class TurretInventoryJournal {
    /**
     * Immutable capture of one node's stock: its identity, owner, place, revision and exactly nine
     * item stacks.
     */
    private record Snapshot(UUID id, UUID owner, String dimension, BlockPos pos,
                            long revision, List<ItemStack> items) {
        /**
         * Decoding fails unless revision is between 0 and 1_000_000_000 and the item list has
         * exactly 9 entries; OPTIONAL_CODEC lets empty stacks fill slots.
         */
        static final Codec<Snapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUID_CODEC.fieldOf("id").forGetter(Snapshot::id),
                UUID_CODEC.fieldOf("owner").forGetter(Snapshot::owner),
                Codec.STRING.fieldOf("dimension").forGetter(Snapshot::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Snapshot::pos),
                Codec.LONG.validate(v -> v >= 0 && v <= 1_000_000_000L
                        ? DataResult.success(v) : DataResult.error(() -> "Runic stock revision outside bounds"))
                        .fieldOf("revision").forGetter(Snapshot::revision),
                ItemStack.OPTIONAL_CODEC.listOf(9, 9).fieldOf("items").forGetter(Snapshot::items)
        ).apply(i, Snapshot::new));

        /**
         * Rejects any dimension not shaped as lowercase "namespace:path", freezes the position,
         * and copies every stack into an unmodifiable list, so later edits to the caller's stacks
         * cannot change a snapshot.
         */
        Snapshot {
            if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                throw new IllegalArgumentException("Runic stock dimension");
            pos = pos.immutable();
            items = items.stream().map(ItemStack::copy).toList();
        }
    }

    /**
     * One in-flight change: after is the target state, and beforeRevision is the revision a
     * rollback returns to. actor is null for transfers rebuilt from disk. phase runs 0 to 2, and
     * future is the pending save or delete. A non-empty fault fences the entry for good, because
     * tick skips it and nothing clears it.
     */
    private static final class Transfer {
        final Snapshot after; final ServerPlayer actor; final long beforeRevision;
        final Path path; CompletableFuture<?> future; int phase; int retries; long retryAt;
        String fault = "";
        Transfer(Snapshot after, ServerPlayer actor, long beforeRevision, Path path) {
            this.after = after; this.actor = actor; this.beforeRevision = beforeRevision; this.path = path;
        }
    }

    /**
     * Id of the node whose transfer the current thread is running; the snapshot callback gets only
     * the server, so it reads the node from here.
     */
    private static final ThreadLocal<UUID> CONTEXT = new ThreadLocal<>();
    /**
     * Insertion-ordered, so tick can rotate handled entries to the end; a server's key is also
     * what makes available() true after start.
     */
    private static final Map<MinecraftServer, LinkedHashMap<UUID, Transfer>> ACTIVE = new WeakHashMap<>();
    /**
     * Maps a "dimension/packed position" key to the node id whose transfer covers that block, for
     * blocks().
     */
    private static final Map<MinecraftServer, Map<String, UUID>> POINTS = new WeakHashMap<>();
    /**
     * One single-thread executor per server, so receipt deletions run in order off the server
     * thread.
     */
    private static final Map<MinecraftServer, ExecutorService> WRITERS = new WeakHashMap<>();
    /**
     * Servers whose startup recovery failed; available() is false for them until start runs again.
     */
    private static final Set<MinecraftServer> INVALID = Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean registered;

    private static Path directory(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("runic-defence/inventory");
    }
    private static Path path(MinecraftServer s, UUID id) {
        return directory(s).resolve(id + ".nbt");
    }
    private static LinkedHashMap<UUID, Transfer> active(MinecraftServer s) {
        return ACTIVE.computeIfAbsent(s, k -> new LinkedHashMap<>());
    }
    /**
     * Key format must match the string built in blocks(): dimension id, a slash, then
     * BlockPos.asLong().
     */
    private static String point(Snapshot s) { return s.dimension() + "/" + s.pos().asLong(); }
    private static void hold(MinecraftServer s, Transfer t) {
        active(s).put(t.after.id(), t);
        POINTS.computeIfAbsent(s, k -> new HashMap<>()).put(point(t.after), t.after.id());
    }
    /**
     * Two-argument remove drops the point only if it still maps to this id, so a newer holder of
     * the same block keeps it.
     */
    private static void release(MinecraftServer s, UUID id) {
        var t = active(s).remove(id); var points = POINTS.get(s);
        if (t != null && points != null) points.remove(point(t.after), id);
    }
    private static ExecutorService writer(MinecraftServer s) {
        // A daemon thread, so a pending delete does not keep the JVM alive.
        return WRITERS.computeIfAbsent(s, k -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "Forest-runic-stock-checkpoint"); t.setDaemon(true); return t; }));
    }

    public static void register() {
        if (registered) return; registered = true;
        // The registered flag makes repeat calls no-ops, so the attachment is registered once.
        EconomicAttachments.register("runic_inventory", new EconomicAttachments.Part(
                TurretInventoryJournal::snapshot, TurretInventoryJournal::restore,
                TurretInventoryJournal::persist));
    }

    /**
     * Throws unless the live node still exists, is not retired, has the snapshot's owner,
     * dimension and position, and is one of the four electric kinds. tick turns that throw into a
     * recovery_conflict fence.
     */
    private static ElectricNode node(MinecraftServer s, Snapshot snapshot) {
        ElectricNode n = ElectricState.get(s).node(snapshot.id());
        if (n == null || n.retired || !n.owner.equals(snapshot.owner())
                || !n.dimension.equals(snapshot.dimension()) || !n.pos.equals(snapshot.pos())
                || !(n.kind.equals("braritec_rpg:electric_support_catapult")
                        || n.kind.equals("braritec_rpg:electric_rune_turret")
                        || n.kind.equals("braritec_rpg:electric_mooring_ballista")
                        || n.kind.equals("braritec_rpg:electric_siege_ram")))
            throw new IllegalStateException("Runic stock authority changed");
        return n;
    }

    private static Snapshot capture(ElectricNode n) {
        // The revision comes from the node's "stock_revision" number.
        return new Snapshot(n.id, n.owner, n.dimension, n.pos, n.number("stock_revision"), n.snapshot());
    }

    private static CompoundTag encode(MinecraftServer s, Snapshot snapshot) {
        CompoundTag data = (CompoundTag) Snapshot.CODEC.encodeStart(
                s.registryAccess().createSerializationContext(NbtOps.INSTANCE), snapshot
        ).getOrThrow();
        // Schema tag added after encoding; decode rejects any other value, and a missing tag reads
        // as 0 and fails.
        data.putInt("schema", 1);
        return data;
    }

    private static Snapshot decode(MinecraftServer s, CompoundTag data) {
        if (data.getIntOr("schema", 0) != 1) throw new IllegalArgumentException("Runic stock schema");
        return Snapshot.CODEC.parse(s.registryAccess().createSerializationContext(NbtOps.INSTANCE), data)
                .getOrThrow();
    }

    private static byte[] compressed(CompoundTag data) throws java.io.IOException {
        var out = new java.io.ByteArrayOutputStream();
        NbtIo.writeCompressed(data, out);
        // 256 KiB compressed cap; transfer probes it before mutating, and start applies the same
        // cap to file size.
        if (out.size() > 256 * 1024) throw new java.io.IOException(
                "Runic stock components exceed the safe receipt bound");
        return out.toByteArray();
    }

    /**
     * Works only inside transfer, where CONTEXT holds the node id; it captures the node's current
     * state, not the target.
     */
    private static CompoundTag snapshot(MinecraftServer s) {
        UUID id = CONTEXT.get();
        if (id == null) throw new IllegalStateException("Runic stock snapshot requires its exact node");
        ElectricNode n = ElectricState.get(s).node(id);
        if (n == null) throw new IllegalStateException("Runic stock node missing");
        return encode(s, capture(n));
    }

    /**
     * Applies a stored snapshot to its node, after node() checks the identity fields.
     */
    private static void restore(MinecraftServer s, CompoundTag data) {
        Snapshot value = decode(s, data); ElectricNode n = node(s, value);
        Transfer transfer = active(s).get(value.id());
        // Rollback case: a player-driven transfer still in phase 0 whose before-revision equals
        // this value's revision.
        boolean rollback = transfer != null && transfer.actor != null
                && transfer.phase == 0 && value.revision() == transfer.beforeRevision;
        // Outside rollback, moves forward by exactly one. For example, with the node at 4, value 5
        // applies, value 6 throws a gap, and value 4 or lower changes nothing.
        if (rollback || n.number("stock_revision") < value.revision()) {
            if (!rollback && n.number("stock_revision") + 1 != value.revision())
                throw new IllegalStateException("Runic stock revision gap");
            // Stacks are copied in, so the node never shares stacks with the snapshot.
            for (int i = 0; i < 9; i++) n.items.set(i, value.items().get(i).copy());
            n.number("stock_revision", value.revision());
            ElectricState.get(s).setDirty();
        }
        // Reached on startup replay, when no transfer is held. It rebuilds one with a null actor
        // and beforeRevision one lower, so tick finishes the checkpoint; capacity stays at 128.
        if (transfer == null && value.revision() > 0) {
            if (active(s).size() >= 128) throw new IllegalStateException("Runic recovery capacity");
            hold(s, new Transfer(value, null, value.revision() - 1, path(s, value.id())));
        }
    }

    private static void persist(MinecraftServer s, CompoundTag data) throws java.io.IOException {
        UUID id = UUID.fromString(data.getStringOr("id", ""));
        // Writes the compressed tag atomically to "<id>.nbt", then reads it back under a 2 MiB
        // accounter and compares it to the original tag.
        Path target = path(s, id); ArenaFiles.atomic(target, compressed(data));
        if (!NbtIo.readCompressed(target, NbtAccounter.create(2 * 1024 * 1024)).equals(data)) {
            throw new java.io.IOException("Runic stock receipt verification failed");
        }
    }

    /**
     * True while any held transfer, including a fenced one, covers this block; the key must match
     * point() exactly.
     */
    public static boolean blocks(ServerLevel level, BlockPos pos) {
        var points = POINTS.get(level.getServer());
        return points != null && !points.isEmpty() && points.containsKey(
                level.dimension().identifier() + "/" + pos.asLong());
    }

    public static boolean available(MinecraftServer s) {
        // Requires register(), a completed start() (which creates the ACTIVE entry) and no failed
        // recovery.
        return registered && !INVALID.contains(s) && ACTIVE.containsKey(s);
    }

    public static boolean owns(ServerPlayer p, ElectricBlockEntity be) {
        var map = ACTIVE.get(p.level().getServer()); var t = map == null ? null : map.get(be.electricId());
        // Compares player identity with ==; recovered transfers have a null actor and so belong to
        // no player.
        return t != null && t.actor == p;
    }

    /**
     * Returns false with nothing changed if any precheck fails. The node must exist and be
     * journal-ready, under 128 active transfers and not already held. The player must have access
     * for this kind, carry nothing, pass lists of sizes 36/36/9/9, and the node's revision must be
     * below the cap.
     */
    public static boolean transfer(ServerPlayer p, ElectricBlockEntity be,
            List<ItemStack> playerBefore, List<ItemStack> playerAfter,
            List<ItemStack> before, List<ItemStack> after) {
        MinecraftServer s = p.level().getServer(); ElectricNode n = be.node();
        if (n == null || !available(s) || !EconomyJournal.ready() || active(s).size() >= 128
                || active(s).containsKey(n.id)
                || (be.kind().equals("support_catapult")
                ? !CatapultAuthority.access(p, be)
                : be.kind().equals("siege_ram")
                ? !RamAuthority.access(p, be) : be.kind().equals("mooring_ballista")
                ? !BallistaAuthority.access(p, be) : !TurretControls.access(p, be))
                || !p.containerMenu.getCarried().isEmpty() || playerBefore.size() != 36
                || playerAfter.size() != 36 || before.size() != 9
                || after.size() != 9 || n.number("stock_revision") >= 1_000_000_000L) {
            return false;
        }
        // The client's before-lists must still equal the live player inventory and stock;
        // otherwise the view is stale and the call fails.
        for (int i = 0; i < 36; i++) if (!ItemStack.matches(playerBefore.get(i),
                p.getInventory().getItem(i))) return false;
        for (int i = 0; i < 9; i++) if (!ItemStack.matches(before.get(i), n.items.get(i))) return false;
        // The target revision is the current one plus one; for example, 41 becomes 42.
        Snapshot value = new Snapshot(n.id, n.owner, n.dimension, n.pos,
                n.number("stock_revision") + 1, after);
        // Encodes once only to prove the receipt fits under the size cap; any encoding or size
        // exception refuses the transfer.
        try { compressed(encode(s, value)); } catch (Exception tooLarge) { return false; }
        Transfer transfer = new Transfer(value, p, n.number("stock_revision"), path(s, n.id));
        // Holds before running, so blocks() and owns() see the transfer during the mutation;
        // CONTEXT lets the snapshot callback find this node.
        hold(s, transfer); CONTEXT.set(n.id);
        // The finally clears CONTEXT whether the run returns or throws.
        try {
            // Runs later, inside the journal, so it checks the node, the view and the stock again
            // before writing copies of the player slots and stock and bumping the revision.
            BooleanSupplier mutation = () -> {
                if (be.node() != n || !be.viewValid(p)) return false;
                for (int i = 0; i < 9; i++) if (!ItemStack.matches(before.get(i), n.items.get(i)))
                    return false;
                for (int i = 0; i < 36; i++) p.getInventory().setItem(i, playerAfter.get(i).copy());
                for (int i = 0; i < 9; i++) n.items.set(i, after.get(i).copy());
                n.number("stock_revision", value.revision());
                p.getInventory().setChanged(); ElectricState.get(s).setDirty(); return true;
            };
            // Uses the run method that matches the open menu when that menu is for this block;
            // otherwise the generic attached run.
            boolean accepted = p.containerMenu instanceof CatapultMenu cat && cat.block() == be
                    ? EconomyJournal.runCatapultContainer(p, cat, mutation)
                    : p.containerMenu instanceof RamMenu menu && menu.block() == be
                    ? EconomyJournal.runRamContainer(p, menu, mutation)
                    : p.containerMenu instanceof TurretMenu menu && menu.block() == be
                    ? EconomyJournal.runRunicContainer(p, menu, mutation)
                    : p.containerMenu instanceof BallistaMenu menu && menu.block() == be
                    ? EconomyJournal.runBallistaContainer(p, menu, mutation)
                    : EconomyJournal.runAttached(List.of(p), "runic_inventory",
                            Set.of("runic_inventory"), mutation);
            // A rejected run releases the hold; an accepted one stays held until tick checkpoints
            // it.
            if (!accepted) release(s, n.id); return accepted;
        } finally { CONTEXT.remove(); }
    }

    /**
     * Resets the server's state, then replays every ".nbt" receipt in the directory through
     * restore.
     */
    public static void start(MinecraftServer s) {
        active(s); INVALID.remove(s);
        try {
            java.nio.file.Files.createDirectories(directory(s));
            try (var files = java.nio.file.Files.list(directory(s))) {
                for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".nbt")).toList()) {
                    // Refuses symlinks, files over 256 KiB and more than 128 receipts; each throw
                    // aborts the whole replay.
                    if (active(s).size() >= 128 || java.nio.file.Files.isSymbolicLink(file)
                            || java.nio.file.Files.size(file) > 256 * 1024)
                        throw new java.io.IOException("Runic stock recovery bounds");
                    CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.create(2 * 1024 * 1024));
                    Snapshot snapshot = decode(s, tag);
                    // The file name must equal the id inside it, which ties each receipt to the
                    // node it names.
                    if (!file.getFileName().toString().equals(snapshot.id() + ".nbt"))
                        throw new java.io.IOException("Runic stock recovery identity");
                    restore(s, tag);
                }
            }
        } catch (Exception invalid) {
            // Leaves the receipt files in place and makes available() false, so transfer and tick
            // stop for this server.
            INVALID.add(s);
            org.slf4j.LoggerFactory.getLogger("ForestRunicDefence").error(
                    "Runic stock transfer paused; originals retained ({})",
                    invalid.getClass().getSimpleName());
        }
    }

    public static void tick(MinecraftServer s) {
        // Does nothing while the journal is not ready or a journal checkpoint is pending, and
        // advances at most four transfers per tick.
        if (!available(s) || !EconomyJournal.ready() || EconomyJournal.checkpoint(
                s.getDataStorage()) != null) return; int budget = 4;
        for (UUID id : List.copyOf(active(s).keySet())) {
            if (budget == 0) break; Transfer t = active(s).get(id);
            // Skips entries that are fenced, waiting for a retry tick, whose actor is locked in
            // the journal, or whose save or delete is still running.
            if (t == null || !t.fault.isEmpty() || s.getTickCount() < t.retryAt
                    || (t.actor != null && EconomyJournal.locked(t.actor))
                    || (t.phase > 0 && t.future != null && !t.future.isDone())) continue;
            // Removing and re-inserting moves the entry to the end of the LinkedHashMap, so the
            // next tick serves others first.
            active(s).remove(id); active(s).put(id, t); budget--;
            try {
                ElectricNode n = node(s, t.after);
                if (t.phase == 0) {
                    // The node is still at its before-revision and no receipt exists, so nothing
                    // was committed and the hold is simply dropped.
                    if (n.number("stock_revision") == t.beforeRevision
                            && !java.nio.file.Files.exists(t.path)) { release(s, id); continue; }
                    // The node has not reached the target revision although a receipt exists; this
                    // throws and fences the entry.
                    if (n.number("stock_revision") < t.after.revision())
                        throw new IllegalStateException("Runic stock checkpoint lacks its decision");
                    // Marks the data dirty and schedules a world save; the receipt is deleted only
                    // after that save completes.
                    ElectricState.get(s).setDirty(); t.future = s.getDataStorage().scheduleSave();
                    t.phase = 1; continue;
                }
                if (!t.future.isDone()) continue;
                if (t.future.isCompletedExceptionally()) {
                    // Up to three retries, 100 ticks apart; a fourth failure fences the entry as
                    // checkpoint_failed.
                    if (++t.retries > 3) { t.fault = "checkpoint_failed"; continue; }
                    t.retryAt = s.getTickCount() + 100;
                    if (t.phase == 1) { ElectricState.get(s).setDirty();
                        t.future = s.getDataStorage().scheduleSave(); }
                    else t.future = CompletableFuture.runAsync(() -> {
                        try { java.nio.file.Files.deleteIfExists(t.path); }
                        catch (java.io.IOException e) { throw new java.util.concurrent.CompletionException(e); }
                    }, writer(s)); continue;
                }
                // The future is done and not exceptional here, so join returns at once.
                t.future.join(); t.retries = 0;
                if (t.phase == 1) {
                    t.phase = 2; t.future = CompletableFuture.runAsync(() -> {
                        try { java.nio.file.Files.deleteIfExists(t.path); }
                        catch (java.io.IOException e) { throw new java.util.concurrent.CompletionException(e); }
                    }, writer(s));
                    continue;
                }
                // Phase 2's delete has completed, so the transfer and its block are released.
                release(s, id);
            } catch (Exception invalid) {
                // A fenced entry stays held, so its block stays blocked and tick skips it.
                t.fault = "recovery_conflict";
                org.slf4j.LoggerFactory.getLogger("ForestRunicDefence").error(
                        "Runic stock fenced for {} ({})", id, invalid.getClass().getSimpleName());
            }
        }
    }

    /**
     * Shuts the writer and waits up to 10 seconds for queued deletes before dropping all state; an
     * interrupt is re-flagged on the thread.
     */
    public static void clear(MinecraftServer s) {
        ExecutorService executor = WRITERS.remove(s);
        if (executor != null) {
            executor.shutdown();
            try { executor.awaitTermination(10, TimeUnit.SECONDS); }
            catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
        }
        ACTIVE.remove(s);
        POINTS.remove(s);
        INVALID.remove(s);
    }

    /**
     * UUIDs are stored in their canonical string form.
     */
    private static final Codec<UUID> UUID_CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private TurretInventoryJournal() { }
}
