/*
 * Delivers each dungeon reward key and ordinal at most once per player. It runs the caller's
 * mutation on the live player, writes an intent file holding the resulting profile, overwrites the
 * player's data file, and deletes the intent only after the receipt has been read back from that
 * data file. A leftover intent file locks the player through RECOVERY until recover replays it
 * against the data file. While a claim runs, the player is in MUTATING, so give and notice act on
 * a staged inventory and buffered messages that are only sent on delivery. claim requires the
 * server thread.
 */
package dev.braritec.rpg.industry.dungeon;

import dev.braritec.rpg.classarena.ArenaFiles;
import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.settlement.exchange.EconomyRealm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.LoggerFactory;

public final class DungeonRewardJournal {
    /**
     * DELIVERED means the receipt is confirmed on disk. ALREADY means an earlier ordinal at least
     * this high exists. WAIT means nothing changed and the caller may retry. RECOVERY means the
     * claim was refused or the player is locked.
     */
    public enum Result { DELIVERED, ALREADY, WAIT, RECOVERY }
    /**
     * Thrown by give during a claim to abort the mutation. If the rollback succeeds, claim answers
     * WAIT rather than RECOVERY.
     */
    private static final class InventoryFull extends RuntimeException {}
    /**
     * Applied to the player before the mutation. The Runnable it returns is run to undo auxiliary
     * state whenever the live player is rolled back.
     */
    private static Function<ServerPlayer, Runnable> auxiliary = p -> () -> {};
    /**
     * The server tick before which no new claim may start. For example, a claim at tick 1000 with
     * a spacing of 5 blocks further claims until tick 1005.
     */
    private static final Map<MinecraftServer, Integer> NEXT = new WeakHashMap<>();
    private static final Set<ServerPlayer> MUTATING = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<MinecraftServer, Set<UUID>> RECOVERY = new WeakHashMap<>();
    /**
     * These counters are static and shared across servers. claims only counts deliveries verified
     * on the normal path, not those confirmed in the catch block.
     */
    private static long claims; private static long nanos; private static long maxNanos;

    public static boolean mutating(ServerPlayer p) { return MUTATING.contains(p); }
    private static final Map<ServerPlayer, List<Component>> NOTICES =
            new WeakHashMap<>();
    /**
     * During a claim, messages are copied and buffered, up to 32 per player; any beyond that are
     * dropped. They are sent only if the claim delivers, because the finally block discards them
     * otherwise.
     */
    public static void notice(ServerPlayer p, Component text) {
        if (mutating(p)) {
            List<Component> list = NOTICES.computeIfAbsent(
                    p, key -> new ArrayList<>());
            if (list.size() < 32) list.add(text.copy());
        } else p.sendSystemMessage(text);
    }
    /**
     * Outside a claim, the stack goes into the inventory, or onto the ground if it does not fit.
     * Inside a claim, it is placed into the list returned by ProfessionTransaction.inventory, and
     * the inventory is only changed if that succeeds. Otherwise InventoryFull aborts the claim.
     */
    public static void give(ServerPlayer p, ItemStack stack) {
        if (!mutating(p)) {
            if (!p.getInventory().add(stack)) p.drop(stack, false, Prediction.SERVER_ONLY);
            return;
        }
        List<ItemStack> slots = ProfessionTransaction.inventory(p);
        if (!ProfessionTransaction.give(p, slots, stack))
            throw new InventoryFull();
        // Only slots 0 to 35 are written back from the staged list.
        for (int n = 0; n < 36; ++n) p.getInventory().setItem(n, slots.get(n));
    }
    private static void flushNotices(ServerPlayer p) {
        List<Component> list = NOTICES.remove(p);
        if (list != null) list.forEach(p::sendSystemMessage);
    }
    public static void installAuxiliary(Function<ServerPlayer, Runnable> before) {
        auxiliary = Objects.requireNonNull(before);
    }
    public static boolean locked(ServerPlayer p) {
        return MUTATING.contains(p) || RECOVERY.getOrDefault(p.level().getServer(), Set.of()).contains(p.getUUID());
    }
    /**
     * Called when a player joins. A pending intent file left by an unfinished claim locks that
     * player's UUID, so claim answers RECOVERY until recover clears it.
     */
    public static void joining(ServerPlayer p) {
        Path file = p.level().getServer().getWorldPath(LevelResource.ROOT)
                .resolve("dungeon-rewards/pending/" + p.getStringUUID() + ".nbt");
        if (Files.exists(file))
            RECOVERY.computeIfAbsent(p.level().getServer(), server -> new HashSet<>()).add(p.getUUID());
    }
    public static boolean recovering(ServerPlayer p) {
        return RECOVERY.getOrDefault(p.level().getServer(), Set.of()).contains(p.getUUID());
    }
    /**
     * An invalid book never counts as claimed. A missing key reads as -1, so a stored 7 covers
     * ordinals 0 through 7, while 8 is still new and ordinal 0 is new for an unseen key.
     */
    public static boolean claimed(ServerPlayer p, String key, long ordinal) {
        return ((DungeonRewardAccount) p).forest$dungeonRewardBook().valid()
                && ((DungeonRewardAccount) p).forest$dungeonRewards().getOrDefault(key, -1L) >= ordinal;
    }
    /**
     * Serializes the full player state. Any reported problem throws, so a partial snapshot is
     * never used as the undo copy or written to disk.
     */
    private static CompoundTag profile(ServerPlayer p) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, p.registryAccess());
        p.saveWithoutId(output);
        if (!problems.isEmpty()) throw new IllegalStateException("Native profile serialization needs recovery");
        return output.buildResult();
    }
    private static byte[] compressed(CompoundTag tag) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, output);
        // Caps the compressed size at 8 MiB; the same limit is enforced on files read in
        // nativeHash and recover.
        if (output.size() > 8_388_608) throw new IOException("Dungeon profile exceeds checkpoint bound");
        return output.toByteArray();
    }
    /**
     * Reads the file back, with a 16 MiB read limit, and reports whether it already holds a
     * receipt at or above the ordinal. A missing file, a schema other than 1, a receipt map the
     * codec rejects, or any read error gives false. This result alone decides whether a claim
     * counts as committed.
     */
    private static boolean diskClaim(Path file, String key, long ordinal) {
        try {
            if (!Files.exists(file)) return false;
            CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.create(16 * 1024 * 1024));
            if (saved.getIntOr("forest_dungeon_reward_schema", 0) != 1) return false;
            Map<String, Long> receipts = saved.read("forest_dungeon_rewards", DungeonRewardAccount.CODEC)
                    .orElse(Map.of());
            return receipts.getOrDefault(key, -1L) >= ordinal;
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }
    private static String nativeHash(Path file) throws IOException {
        // A missing data file is recorded as "absent", so recover can still overwrite it later
        // only if it is still missing.
        if (!Files.exists(file)) return "absent";
        if (Files.size(file) > 8_388_608) throw new IOException("Native player profile size");
        return ArenaFiles.sha(Files.readAllBytes(file));
    }
    public static Result claim(ServerPlayer p, String key, long ordinal, BooleanSupplier mutation) {
        // A malformed key, a negative ordinal, a player already in recovery, or an invalid book is
        // refused outright. A missing config only means WAIT.
        if (key == null || !key.matches("[0-9a-f]{64}") || ordinal < 0 || recovering(p)
                || !((DungeonRewardAccount) p).forest$dungeonRewardBook().valid()) return Result.RECOVERY;
        MinecraftServer server = p.level().getServer();
        Optional<DungeonRecoveryConfig> settings = DungeonRecoveryConfig.get(server);
        if (settings.isEmpty()) return Result.WAIT;
        // Transient conditions answer WAIT without changing anything: wrong thread, a closed
        // connection, a stale player object, the realm and capture checks, a claim already
        // running, or the spacing cooldown not yet over.
        if (!server.isSameThread() || p.connection == null || !p.connection.isAcceptingMessages()
                || server.getPlayerList().getPlayer(p.getUUID()) != p || !EconomyRealm.player(p)
                || !ArenaJournal.canCapture(p) || locked(p)
                || server.getTickCount() < NEXT.getOrDefault(server, 0)) return Result.WAIT;
        if (claimed(p, key, ordinal)) return Result.ALREADY;
        DungeonRewardAccount account = (DungeonRewardAccount) p;
        Map<String, Long> old = account.forest$dungeonRewards();
        // Adding a new key to a map that already has 8192 entries would fail checked, so the claim
        // is refused before any change.
        if (!old.containsKey(key) && old.size() >= DungeonRewardAccount.MAXIMUM) return Result.RECOVERY;
        Path path = server.getWorldPath(LevelResource.ROOT)
                .resolve("dungeon-rewards/pending/" + p.getStringUUID() + ".nbt");
        // A pending intent means an earlier claim is unfinished, so the player is locked and
        // disconnected rather than allowed to stack a second intent.
        if (Files.exists(path)) { pause(p); return Result.RECOVERY; }
        Path nativeFile = server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(p.getStringUUID() + ".dat");
        CompoundTag before;
        Runnable undoAuxiliary;
        try {
            // The undo snapshot and the auxiliary undo are taken before MUTATING is set. A failure
            // here leaves the player untouched.
            before = profile(p);
            undoAuxiliary = auxiliary.apply(p);
        } catch (RuntimeException invalid) {
            LoggerFactory.getLogger("ForestDungeonRewards").error(
                    "Dungeon profile capture rejected; nothing changed ({})",
                    invalid.getClass().getSimpleName());
            return Result.RECOVERY;
        }
        long began = System.nanoTime(); MUTATING.add(p);
        // The cooldown starts before the mutation runs, so even a failed or rolled-back claim
        // spaces out the next attempt.
        NEXT.put(server, server.getTickCount()
                + settings.get().checkpointSpacingTicks());
        boolean committed = false;
        try {
            // The data file's hash is taken before any write and stored in the intent as
            // base_sha256. recover then overwrites the data file only if it has not changed since.
            String beforeFileHash = nativeHash(nativeFile);
            // When the mutation declines, the snapshot and auxiliary state are restored and the
            // full inventory is resent. Nothing was written to disk.
            if (!mutation.getAsBoolean()) {
                p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), before));
                undoAuxiliary.run();
                p.inventoryMenu.broadcastFullState();
                return Result.WAIT;
            }
            LinkedHashMap<String, Long> next = new LinkedHashMap<>(old);
            next.put(key, ordinal);
            account.forest$dungeonRewards(next);
            CompoundTag after = profile(p);
            CompoundTag intent = new CompoundTag(); intent.putInt("schema", 1);
            intent.putString("player", p.getStringUUID()); intent.putString("key", key);
            intent.putLong("ordinal", ordinal);
            intent.putString("base_sha256", beforeFileHash); intent.put("after", after);
            // The intent is written before the data file. If the process stops between the two
            // writes, the intent survives and recover applies its after-profile.
            ArenaFiles.atomic(path, compressed(intent)); ArenaFiles.atomic(nativeFile, compressed(after));
            if (!diskClaim(nativeFile, key, ordinal))
                throw new IOException("Dungeon reward profile verification failed");
            // committed is set before the intent is deleted, so if that delete fails, the catch
            // block still reports DELIVERED.
            committed = true; Files.delete(path); p.inventoryMenu.broadcastFullState();
            ++claims; flushNotices(p); return Result.DELIVERED;
        } catch (Exception failure) {
            // The failure may have happened after the data file was written, so the disk is
            // checked again before anything is rolled back.
            committed |= diskClaim(nativeFile, key, ordinal);
            if (committed) {
                // If the intent cannot be removed, the player is locked and disconnected so that
                // recover handles the leftover file.
                try { Files.deleteIfExists(path); } catch (IOException retained) { pause(p); }
                flushNotices(p);
                return Result.DELIVERED;
            }
            // The intent exists but the data file lacks the receipt. The live player is not rolled
            // back, because the intent's after-profile is kept for recover to apply.
            if (Files.exists(path)) {
                pause(p);
                LoggerFactory.getLogger("ForestDungeonRewards").error(
                        "Dungeon after-profile retained for recovery ({})",
                        failure.getClass().getSimpleName());
                return Result.RECOVERY;
            }
            // No file was left behind, so the live state is restored. If the restore itself
            // throws, the player is locked instead.
            try {
                p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), before));
                undoAuxiliary.run();
                p.inventoryMenu.broadcastFullState();
            } catch (RuntimeException restore) {
                RECOVERY.computeIfAbsent(server, s -> new HashSet<>()).add(p.getUUID());
            }
            // A full inventory with a clean rollback answers WAIT, so the caller can retry once
            // there is space.
            if (!recovering(p) && failure instanceof InventoryFull) return Result.WAIT;
            if (recovering(p)) pause(p);
            LoggerFactory.getLogger("ForestDungeonRewards").error(
                    "Dungeon claim rejected before decision; original profile retained ({})",
                    failure.getClass().getSimpleName());
            return Result.RECOVERY;
        } finally {
            // The finally block always clears the buffer and the flag. On delivery the notices
            // have already been flushed, so removing them here only drops the ones from failed
            // claims.
            NOTICES.remove(p); MUTATING.remove(p); long elapsed = System.nanoTime() - began;
            nanos += elapsed; maxNanos = Math.max(maxNanos, elapsed);
        }
    }
    private static void pause(ServerPlayer p) {
        RECOVERY.computeIfAbsent(p.level().getServer(), s -> new HashSet<>()).add(p.getUUID());
        // Disconnecting forces a rejoin, and joining relocks the player while the intent file
        // exists.
        p.connection.disconnect(Component.translatable("dungeon.braritec_rpg.reward_recovery"));
    }
    /**
     * Replays pending intent files into player data files, taking at most 128 per pass. Each
     * intent must match its filename's UUID, the UUID inside its after-profile, a valid key and
     * ordinal, and a receipt in the after-profile at or above that ordinal. If the data file
     * already holds the receipt, it is left alone. Otherwise it is overwritten only when its hash
     * still equals the recorded base. Any failure keeps the intent and locks the UUID.
     */
    public static void recover(MinecraftServer server) {
        Path directory = server.getWorldPath(LevelResource.ROOT).resolve("dungeon-rewards/pending");
        if (!Files.exists(directory)) return;
        try (Stream<Path> files = Files.list(directory)) {
            // Up to 129 files are taken so that more than 128 can be detected, which aborts the
            // whole pass without touching any file.
            List<Path> pending = files.filter(p -> p.getFileName().toString().endsWith(".nbt")).limit(129).toList();
            if (pending.size() > 128) throw new IOException("Dungeon pending profile limit");
            for (Path path : pending) {
                UUID actor; try { actor = UUID.fromString(path.getFileName().toString().replace(".nbt", "")); }
                catch (IllegalArgumentException invalidName) {
                    LoggerFactory.getLogger("ForestDungeonRewards").error(
                            "Unknown recovery filename retained; no player file changed");
                    continue;
                }
                try {
                    if (Files.size(path) > 8_388_608) throw new IOException("Dungeon pending profile size");
                    CompoundTag intent = NbtIo.readCompressed(path, NbtAccounter.create(16 * 1024 * 1024));
                    String key = intent.getStringOr("key", ""); long ordinal = intent.getLongOr("ordinal", -1);
                    CompoundTag after = intent.getCompoundOrEmpty("after");
                    Map<String, Long> ids = after.read("forest_dungeon_rewards", DungeonRewardAccount.CODEC)
                            .orElse(Map.of());
                    // A missing UUID throws NoSuchElementException, which the catch below handles
                    // like any other invalid intent.
                    UUID nativeActor = after.read("UUID", UUIDUtil.CODEC).orElseThrow();
                    if (intent.getIntOr("schema", 0) != 1 || !intent.getStringOr("player", "")
                            .equals(actor.toString()) || !nativeActor.equals(actor) || !key.matches("[0-9a-f]{64}")
                            || ordinal < 0 || ids.getOrDefault(key, -1L) < ordinal
                            || after.getIntOr("forest_dungeon_reward_schema", 0) != 1)
                        throw new IOException("Dungeon reward recovery identity/receipt");
                    Path nativeFile = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(actor + ".dat");
                    if (!diskClaim(nativeFile, key, ordinal)) {
                        String base = intent.getStringOr("base_sha256", "");
                        if (!base.equals(nativeHash(nativeFile)))
                            throw new IOException("Native profile differs from reward base; retained for reconciliation");
                        ArenaFiles.atomic(nativeFile, compressed(after));
                    }
                    if (!diskClaim(nativeFile, key, ordinal))
                        throw new IOException("Dungeon recovery verification");
                    // The lock is only lifted for players who are offline. An online player stays
                    // locked, because their live state may not match the recovered file.
                    Files.delete(path); if (server.getPlayerList().getPlayer(actor) == null)
                        RECOVERY.getOrDefault(server, new HashSet<>()).remove(actor);
                } catch (IOException | RuntimeException invalid) {
                    RECOVERY.computeIfAbsent(server, s -> new HashSet<>()).add(actor);
                    LoggerFactory.getLogger("ForestDungeonRewards").error(
                            "One dungeon profile recovery retained; no original deleted ({})",
                            invalid.getClass().getSimpleName());
                }
            }
        } catch (IOException | RuntimeException invalid) {
            LoggerFactory.getLogger("ForestDungeonRewards").error("Dungeon recovery directory retained ({})",
                    invalid.getClass().getSimpleName());
        }
    }
    public static Map<String, Long> metrics() {
        return Map.of("claims", claims, "nanoseconds", nanos, "maximumNanoseconds", maxNanos);
    }
    /**
     * Drops all per-server state, including the cached config, so the next claim rereads the
     * settings file. MUTATING entries are cleared by comparing each player's server.
     */
    public static void clear(MinecraftServer server) {
        NEXT.remove(server); RECOVERY.remove(server); DungeonRecoveryConfig.clear(server);
        MUTATING.removeIf(p -> p.level().getServer() == server);
    }
    private DungeonRewardJournal() {}
}
