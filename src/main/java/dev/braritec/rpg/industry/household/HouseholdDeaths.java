/*
 * Reports a player's death count. An online player's live statistic is returned at once. For an
 * offline player, the saved stats JSON is read on one daemon thread, and the count is cached per
 * server for 120 game ticks. Until a read has finished, or when it fails, the caller gets -1.
 * Results are applied through server.execute, and clear stops the reader and also resets the
 * household configuration cache.
 */
package dev.braritec.rpg.industry.household;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.storage.LevelResource;

/** Leitura não bloqueante das estatísticas já persistidas. */
public final class HouseholdDeaths {
    /**
     * until is the last game tick at which count may still be served from cache.
     */
    private record Entry(long until, int count) { }

    private static final Map<MinecraftServer, HouseholdDeaths> STATES = new WeakHashMap<>();
    /**
     * Insertion order makes the first key the oldest insert, which is the one evicted when the
     * cache is full.
     */
    private final Map<UUID, Entry> cache = new LinkedHashMap<>();
    /**
     * Players whose read is queued, which stops duplicate reads and caps them at 16 at a time.
     */
    private final Set<UUID> pending = new HashSet<>();
    private final ExecutorService reader = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "Forest-household-stats");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set by clear so that callbacks still queued after shutdown change nothing.
     */
    private boolean stopped;

    private HouseholdDeaths() { }

    public static int count(MinecraftServer server, UUID player) {
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) return online.getStats().getValue(Stats.CUSTOM.get(Stats.DEATHS));
        HouseholdDeaths state = STATES.computeIfAbsent(server, ignored -> new HouseholdDeaths());
        long now = server.overworld().getGameTime();
        Entry old = state.cache.get(player);
        // Stored at tick 1000 with until 1120, the entry is served through tick 1120 inclusive.
        if (old != null && old.until() >= now) return old.count();
        // No new read starts when 16 are already pending or this player is already pending, and
        // the call still returns -1.
        if (state.pending.size() < 16 && state.pending.add(player)) {
            Path path = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(player + ".json");
            CompletableFuture.supplyAsync(() -> read(path), state.reader).thenAccept(count -> server.execute(() -> {
                if (state.stopped) return;
                state.pending.remove(player);
                // Only new keys change the order, so a refreshed player keeps its original
                // position and may be evicted first.
                if (state.cache.size() >= 2_048) state.cache.remove(state.cache.keySet().iterator().next());
                // Expiry counts from when the read finishes rather than from when it was
                // requested, and a failed read caches -1 the same way.
                state.cache.put(player, new Entry(server.overworld().getGameTime() + 120, count));
            }));
        }
        // -1: contagem ainda indisponível enquanto a leitura assíncrona não termina.
        return -1;
    }

    private static int read(Path path) {
        try {
            // A missing file, or one over 256 KiB, is treated as unknown rather than as zero
            // deaths.
            if (!Files.isRegularFile(path) || Files.size(path) > 256 * 1024) return -1;
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            JsonObject stats = root.getAsJsonObject("stats");
            if (stats == null) return -1;
            JsonObject custom = stats.getAsJsonObject("minecraft:custom");
            // A file with stats but no custom section means no deaths were recorded, so 0, whereas
            // a missing stats object gives -1.
            if (custom == null) return 0;
            JsonElement value = custom.get("minecraft:deaths");
            // intValueExact accepts "3.0" as 3 but throws on "3.5" or values outside int range,
            // and the catch maps that to -1.
            return value == null ? 0 : new BigDecimal(value.getAsString()).intValueExact();
        } catch (Exception invalid) {
            return -1;
        }
    }

    public static void clear(MinecraftServer server) {
        HouseholdDeaths state = STATES.remove(server);
        if (state != null) {
            // stopped is set before shutdownNow, so a callback already handed to the server
            // returns without touching the cleared maps.
            state.stopped = true;
            state.reader.shutdownNow();
            state.cache.clear();
            state.pending.clear();
        }
        HouseholdConfig.clear(server);
    }
}
