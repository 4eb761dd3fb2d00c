/*
 * Decides where MMR state lives for each server and hands out one shared `MmrWorldState` for it.
 * Dedicated servers and automated test runs always use the world's own state. Other sessions open,
 * once per server instance, a `LocalAuthority` that links the world state to a global mob ledger
 * in the user's Roaming directory. If the ledger fails, the authority falls back to the world
 * state alone. Callers should set `configureRuntime` before any state is opened, call `tick` every
 * server tick and call `close` at shutdown, which also drops the cached authority.
 */
package dev.braritec.rpg.mmr;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class MmrStateRepository {

    /**
     * 20 ticks per second at the standard server tick rate, so compaction runs once a minute. The
     * phase places it half an interval (600 ticks) off the zero tick.
     */
    static final int HISTORY_COMPACTION_INTERVAL_TICKS = 20 * 60;
    static final int HISTORY_COMPACTION_PHASE_TICK = HISTORY_COMPACTION_INTERVAL_TICKS / 2;

    /**
     * Keyed by server identity, not equality. Reads and writes happen only inside synchronized
     * static methods, so the class lock guards it.
     */
    private static final Map<MinecraftServer, LocalAuthority> LOCAL_AUTHORITIES =
            new IdentityHashMap<>();
    /**
     * Starts true, which disables the Roaming ledger until `configureRuntime(false)` is called.
     */
    private static volatile boolean automatedRuntime = true;

    private MmrStateRepository() {
    }

    /**
     * Allowed only while no authority is open, so one server can never end up with authorities
     * opened under different scopes.
     */
    public static synchronized void configureRuntime(boolean automatedTestRuntime) {
        if (!LOCAL_AUTHORITIES.isEmpty()) {
            throw new IllegalStateException("Cannot change MMR scope with an open authority");
        }
        automatedRuntime = automatedTestRuntime;
    }

    /**
     * The first call for a Roaming server opens and caches the authority. Later calls return the
     * cached state. A degraded authority is cached as well, so the ledger is not retried until
     * `close` removes it. Any runtime failure while resolving the path or opening the ledger
     * produces that degraded authority instead of an exception.
     */
    public static synchronized MmrWorldState state(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Minecraft server is required for MMR authority");
        }
        if (!usesRoaming(server)) {
            return MmrWorldState.get(server);
        }

        LocalAuthority existing = LOCAL_AUTHORITIES.get(server);
        if (existing != null) {
            return existing.state();
        }

        MmrWorldState legacyWorldState = MmrWorldState.get(server);
        LocalAuthority authority;
        try {
            Path ledger = MmrStoragePaths.localRoamingLedger(System.getenv(), System.getProperty("user.home"));
            authority = openLocalAuthority(ledger, legacyWorldState, localSourceId(server));
        } catch (RuntimeException exception) {
            authority = LocalAuthority.degraded(legacyWorldState, exception);
        }

        LOCAL_AUTHORITIES.put(server, authority);
        if (authority.degraded()) {
            LogUtils.getLogger().error("El MMR global de mobs en Roaming no esta disponible. La partida continuara con el estado seguro del mundo y se reintentara en la proxima sesion.",
                    authority.failure());
        } else {
            LogUtils.getLogger().info("Autoridad MMR abierta: jugadores por mundo y mobs globales en Roaming.");
        }
        return authority.state();
    }

    /**
     * Never opens an authority. It returns null for a Roaming server whose authority is not yet
     * open, or for a null server.
     */
    public static synchronized MmrWorldState stateIfOpen(MinecraftServer server) {
        if (server == null) {
            return null;
        }
        if (!usesRoaming(server)) {
            return MmrWorldState.get(server);
        }
        LocalAuthority authority = LOCAL_AUTHORITIES.get(server);
        return authority == null ? null : authority.state();
    }

    static boolean usesRoaming(MinecraftServer server) {
        return usesRoaming(server.isDedicatedServer(), automatedRuntime);
    }

    /**
     * Roaming applies only to a non-dedicated, non-test runtime.
     */
    static boolean usesRoaming(boolean dedicatedServer, boolean clientGameTest) {
        return !dedicatedServer && !clientGameTest;
    }

    /**
     * Calls `state` first, so asking for diagnostics also opens the authority if it was not open
     * yet. The mode distinguishes dedicated, test, degraded and full Roaming operation.
     */
    public static synchronized RepositoryDiagnostics diagnostics(MinecraftServer server) {
        MmrWorldState state = state(server);
        LocalAuthority authority = LOCAL_AUTHORITIES.get(server);
        String mode = !usesRoaming(server)
                ? server.isDedicatedServer() ? "DEDICATED_WORLD" : "AUTOMATED_TEST_WORLD"
                : authority != null && authority.degraded() ? "DEGRADED_WORLD" : "WORLD_PLAYERS_GLOBAL_MOBS";
        boolean pending = authority != null && authority.store != null && authority.store.hasPendingFlush();
        boolean recovered = authority != null && authority.store != null && authority.store.recoveredFromBackup();
        String failure = authority != null && authority.failure() != null
                ? authority.failure().getClass().getSimpleName() : "";
        return new RepositoryDiagnostics(mode, pending, recovered, failure, state.diagnostics());
    }

    public static synchronized void tick(MinecraftServer server, MmrPveCreditPolicy.Settings settings) {
        if (shouldCompactHistory(server.getTickCount())) {
            state(server).compactHistory(System.currentTimeMillis(), settings);
        }

        LocalAuthority authority = LOCAL_AUTHORITIES.get(server);
        if (authority != null) {
            authority.tick();
        }
    }

    /**
     * floorMod keeps the result in range for any tick. Ticks 600 and 1800 return true, while tick
     * 0 gives floorMod(-600, 1200) = 600 and returns false.
     */
    static boolean shouldCompactHistory(int serverTick) {
        return Math.floorMod(serverTick - HISTORY_COMPACTION_PHASE_TICK, HISTORY_COMPACTION_INTERVAL_TICKS) == 0;
    }

    /**
     * Removes the authority before closing it, so a failed close is logged and the next `state`
     * call still opens a fresh one.
     */
    public static synchronized void close(MinecraftServer server) {
        LocalAuthority authority = LOCAL_AUTHORITIES.remove(server);
        if (authority == null) {
            return;
        }
        try {
            authority.close();
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().error("No se pudo cerrar el ledger MMR de Roaming.", exception);
        }
    }

    /**
     * The order matters. Player data found in the global ledger is first migrated into the world
     * state. Mobs known only to the world are then merged into the global state and saved at once.
     * Only after that does the world state start delegating mob data to the global state. On any
     * failure the opened store is aborted and the world state is used alone.
     */
    static LocalAuthority openLocalAuthority(Path ledger, MmrWorldState fallback, String sourceId) {
        MmrExternalStore opened = null;
        try {
            opened = MmrExternalStore.open(ledger, new MmrWorldState());
            MmrWorldState globalMobs = opened.state();

            fallback.migratePlayerScopeFrom(globalMobs, sourceId);

            globalMobs.mergeMissingMobsFrom(fallback, sourceId);
            opened.saveNow();

            fallback.attachGlobalMobAuthority(globalMobs);
            return LocalAuthority.active(fallback, opened);
        } catch (IOException | RuntimeException exception) {
            if (opened != null) {
                opened.abort();
            }
            return LocalAuthority.degraded(fallback, exception);
        }
    }

    /**
     * A name-based UUID built from the normalized absolute player-data path, so the same world
     * folder always yields the same source id.
     */
    private static String localSourceId(MinecraftServer server) {
        Path playerData = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).toAbsolutePath().normalize();
        UUID id = UUID.nameUUIDFromBytes(playerData.toString().getBytes(StandardCharsets.UTF_8));
        return id.toString();
    }

    /**
     * Pairs the state handed to callers with its ledger store. Exactly one of `store` and
     * `failure` is null, and a null store means degraded.
     */
    static final class LocalAuthority implements AutoCloseable {
        private final MmrWorldState state;
        private final MmrExternalStore store;
        private final Throwable failure;

        private LocalAuthority(MmrWorldState state, MmrExternalStore store, Throwable failure) {
            this.state = state;
            this.store = store;
            this.failure = failure;
        }

        static LocalAuthority active(MmrWorldState state, MmrExternalStore store) {
            return new LocalAuthority(state, store, null);
        }

        static LocalAuthority degraded(MmrWorldState fallback, Throwable failure) {
            return new LocalAuthority(fallback, null, failure);
        }

        MmrWorldState state() {
            return state;
        }

        Throwable failure() {
            return failure;
        }

        boolean degraded() {
            return store == null;
        }

        void tick() {
            if (store != null) {
                store.tick();
            }
        }

        @Override
        public void close() throws IOException {
            if (store != null) {
                store.close();
            }
        }
    }

    public record RepositoryDiagnostics(
            String mode,
            boolean pendingFlush,
            boolean recoveredFromBackup,
            String failureType,
            MmrWorldState.Diagnostics ledger
    ) {
    }
}
