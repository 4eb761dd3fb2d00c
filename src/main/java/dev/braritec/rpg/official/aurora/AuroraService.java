/*
 * Coordinates access to a subscriber-only world between a hub (lobby) server and the world server,
 * based on which mode the loaded config enables. On the hub, each refresh builds an AuroraSnapshot
 * of active, unbanned subscribers and their visuals and writes it to the feed on a single worker
 * thread. The same task reads back the world's ready file. On the world, the worker reads that
 * feed, rejects stale or older data, and writes a filtered ready file. Each tick then sends
 * players back to the lobby when access is denied or a forest is already in use, and relays
 * visuals. Transfers and pre-transfer saves are tracked per player instance, and everything is
 * reset by start and stop.
 */
package dev.braritec.rpg.official.aurora;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.account.ForestSubject;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.CosmeticLedger;
import dev.braritec.rpg.classarena.CosmeticService;
import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.industry.wounded.WoundedState;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.tutorial.TutorialService;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.slf4j.LoggerFactory;

/**
 * All state is static and belongs to the single run begun by start; stop restores every field to
 * its idle value.
 */
public final class AuroraService {
    /**
     * The worker compares server and config against the values it captured, so a task from a
     * previous run cannot publish.
     */
    private static volatile MinecraftServer server;
    private static volatile AuroraConfig config = AuroraConfig.OFF;
    private static ExecutorService worker;
    /**
     * snapshot is the last accepted feed; receiverReady is set only on the hub and holds the
     * world's ready file as last read.
     */
    private static volatile AuroraSnapshot snapshot;
    private static volatile AuroraSnapshot receiverReady;
    /**
     * Cleared by any failed refresh; visual and accessDenied then treat access as unavailable even
     * though the old snapshot is kept.
     */
    private static volatile boolean sourceAvailable;
    private static Future<?> pending;
    /**
     * Epoch second of the next allowed refresh; writing 0 makes the next tick refresh as soon as
     * no task is pending.
     */
    private static long next;
    private static long warning;
    /**
     * Atomic because the worker thread writes it; it limits the source warning to one every 60
     * seconds.
     */
    private static final AtomicLong sourceWarning = new AtomicLong();
    /**
     * Stores the exact player instance so that a reconnected player with the same UUID is not
     * mistaken for the one being transferred.
     */
    private record Transfer(ServerPlayer player, long started) {}
    private enum TransferResult { STARTED, UNAVAILABLE, SAVE_FAILED }
    private static final Map<UUID, Transfer> transfers = new HashMap<>();
    /**
     * Game time before which a new transfer attempt is refused after a failed save; keyed by
     * instance, so a new connection starts clean.
     */
    private static final Map<ServerPlayer, Long> saveRetries = new IdentityHashMap<>();
    private static final Set<UUID> harborWelcomed = new HashSet<>();
    /**
     * Instances already condemned to leave; once added, a player keeps being sent back even if
     * access later returns.
     */
    private static final Set<ServerPlayer> enforcedDepartures = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pending world-data saves that must finish before a wounded player may depart.
     */
    private static final Map<ServerPlayer, CompletableFuture<?>> withdrawalSaves = new IdentityHashMap<>();
    /**
     * Viewer UUID to owner UUID to last visual relayed, so unchanged visuals are not resent.
     */
    private static final Map<UUID, Map<UUID, AuroraVisual>> delivered = new HashMap<>();

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("aurora.braritec_rpg." + key, args);
    }
    public static long now() { return Instant.now().getEpochSecond(); }
    public static boolean hub() { return server != null && config.hub(); }
    public static boolean world(MinecraftServer s) { return server == s && config.world(); }
    public static AuroraConfig configuration() { return config; }
    /**
     * Returns null unless world mode is on, the source is available, and the snapshot allows this
     * player at the current second.
     */
    public static AuroraVisual visual(UUID game) {
        AuroraSnapshot value = snapshot;
        return server != null && config.world() && sourceAvailable && value != null
                && value.allows(game, now(), config.maximumAgeSeconds())
                ? value.visuals().get(game) : null;
    }
    /**
     * Walks the player list in order and returns true only if a player with the same forest comes
     * before p. For list [A, B] sharing a forest, A gets false and B gets true, so the earliest
     * session is kept.
     */
    private static boolean laterSession(ServerPlayer p) {
        AuroraVisual view = visual(p.getUUID());
        if (view == null) return false;
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other == p) return false;
            AuroraVisual existing = visual(other.getUUID());
            if (existing != null && existing.forest().equals(view.forest())) return true;
        }
        return false;
    }

    /**
     * Combines the pending departure, the transfer in flight and, in world mode only, the live
     * access check and the duplicate-session check.
     */
    public static boolean blocked(ServerPlayer p) {
        return p != null && p.level().getServer() == server && config.enabled()
                && (enforcedDeparture(p) || transferring(p)
                || (world(server) && (accessDenied(server, p.getUUID()) != null || laterSession(p))));
    }
    private static boolean transferring(ServerPlayer p) {
        Transfer t = transfers.get(p.getUUID());
        return t != null && t.player() == p;
    }
    public static boolean enforcedDeparture(ServerPlayer p) {
        return p != null && world(p.level().getServer()) && enforcedDepartures.contains(p);
    }
    public static void disconnect(ServerPlayer p) {
        harborWelcomed.remove(p.getUUID());
        // Removes the transfer only if it belongs to this instance, leaving any newer connection's
        // entry untouched.
        if (transferring(p)) transfers.remove(p.getUUID());
        saveRetries.remove(p);
        withdrawalSaves.remove(p);
        delivered.remove(p.getUUID());
        // Also drops this player as an owner in every other viewer's record.
        for (Map<UUID, AuroraVisual> views : delivered.values()) views.remove(p.getUUID());
    }

    public static void start(MinecraftServer s) {
        // Clears the previous run first so no worker, transfer or cache survives a restart.
        stop();
        server = s;
        try { config = AuroraConfig.load(s); }
        catch (Exception invalid) {
            throw new IllegalStateException("Forest Aurora configuration invalid; original retained", invalid);
        }
        // When disabled there is no worker, so background submits nothing and tick returns
        // immediately.
        if (!config.enabled()) return;
        if (!s.usesAuthentication() && !s.isSingleplayer()) {
            throw new IllegalStateException("Aurora requires native online authentication; refusing an offline host");
        }
        // Loads the wounded state up front in world mode, because tick consults it for every
        // departure.
        if (config.world()) WoundedState.get(s);
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ForestAuroraAccess");
            t.setDaemon(true);
            return t;
        });
        // Forces a refresh on the first tick.
        next = 0L;
    }

    public static void stop() {
        // Interrupts the worker; a task already running then fails the server and config
        // comparison and publishes nothing.
        if (worker != null) worker.shutdownNow();
        worker = null;
        pending = null;
        server = null;
        config = AuroraConfig.OFF;
        receiverReady = null;
        snapshot = null;
        sourceAvailable = false;
        warning = 0L;
        next = 0L;
        sourceWarning.set(0L);
        harborWelcomed.clear();
        transfers.clear();
        saveRetries.clear();
        enforcedDepartures.clear();
        withdrawalSaves.clear();
        delivered.clear();
    }

    /**
     * Checks are ordered: authentication, then source availability and freshness, then whether
     * this player has a live subscription.
     */
    private static Component accessDenied(MinecraftServer s, UUID player) {
        if (!world(s)) return null;
        if (!s.usesAuthentication()) return text("authentication_required");
        long at = now(); AuroraSnapshot current = snapshot;
        if (!sourceAvailable || current == null || !current.fresh(at, config.maximumAgeSeconds())) {
            return text("unavailable");
        }
        return current.allows(player, at, config.maximumAgeSeconds()) ? null : text("access_required");
    }

    /**
     * Unlike laterSession, any other online player sharing the forest counts, since the joining
     * player is not yet in the list.
     */
    public static Component loginDenied(MinecraftServer s, UUID player) {
        Component denied = accessDenied(s, player);
        if (denied != null || !world(s)) return denied;
        AuroraVisual view = visual(player);
        if (view != null) {
            for (ServerPlayer other : s.getPlayerList().getPlayers()) {
                AuroraVisual current = visual(other.getUUID());
                if (!other.getUUID().equals(player) && current != null
                        && current.forest().equals(view.forest())) return text("concurrent_session");
            }
        }
        return null;
    }

    /**
     * Captures server, config and worker at submission so the task works against one run. Its
     * results are applied only if that run is still current.
     */
    private static void background(AuroraSnapshot publish) {
        MinecraftServer ownServer = server; AuroraConfig ownConfig = config; ExecutorService ownWorker = worker;
        if (ownWorker == null) return;
        pending = ownWorker.submit(() -> {
            try {
                AuroraSnapshot value = publish;
                AuroraSnapshot ready = null;
                // The hub publishes the given snapshot. If the ready file cannot be read, ready
                // stays null, so enter refuses with unavailable while the snapshot is still
                // published.
                if (ownConfig.hub()) {
                    value.write(ownConfig.feed(ownServer));
                    try { ready = AuroraSnapshot.readReady(ownConfig.ready(ownServer)); }
                    catch (IOException availability) { ready = null; }
                } else {
                    // The world ignores the argument and reads the feed itself. It rejects data
                    // that is not fresh or whose generatedAt is older than the accepted snapshot,
                    // so the source never moves backwards.
                    value = AuroraSnapshot.read(ownConfig.feed(ownServer));
                    long at = now();
                    AuroraSnapshot previous = snapshot;
                    if (!value.fresh(at, ownConfig.maximumAgeSeconds())
                            || previous != null && value.generatedAt() < previous.generatedAt()) {
                        throw new IOException("Stale Aurora source");
                    }
                    // Keeps only subscribers whose expiry is later than now, plus their visuals.
                    // An expiry equal to at is dropped. The ready file is stamped with the world's
                    // own time.
                    HashMap<UUID, Long> active = new HashMap<>(value.subscribers());
                    active.entrySet().removeIf(e -> e.getValue() <= at);
                    HashMap<UUID, AuroraVisual> styles = new HashMap<>(value.visuals());
                    styles.keySet().retainAll(active.keySet());
                    new AuroraSnapshot(at, active, styles).writeReady(ownConfig.ready(ownServer));
                }
                if (server == ownServer && config == ownConfig) {
                    snapshot = value;
                    receiverReady = ready;
                    sourceAvailable = true;
                }
            } catch (Exception invalid) {
                if (server == ownServer && config == ownConfig) {
                    sourceAvailable = false;
                    long at = now();
                    long last = sourceWarning.get();
                    // With last 0 and at 500, the warning is logged and last becomes 560; a
                    // failure at 530 is silent. The compare-and-set keeps two racing callers from
                    // both logging.
                    if (at >= last && sourceWarning.compareAndSet(last, at + 60)) {
                        LoggerFactory.getLogger("ForestAurora")
                            .warn("Aurora access unavailable; source retained ({})",
                                invalid.getClass().getSimpleName());
                    }
                }
            }
        });
    }

    public static void tick(MinecraftServer s) {
        if (server != s || !config.enabled()) return;
        long at = now();
        // Prunes tracking for instances that are no longer the online player with that UUID.
        enforcedDepartures.removeIf(p -> s.getPlayerList().getPlayer(p.getUUID()) != p);
        withdrawalSaves.keySet().removeIf(p -> s.getPlayerList().getPlayer(p.getUUID()) != p);
        saveRetries.keySet().removeIf(p -> s.getPlayerList().getPlayer(p.getUUID()) != p);
        // Refreshes only when due and when the previous task has finished, so at most one worker
        // task is outstanding.
        if (at >= next && (pending == null || pending.isDone())) {
            next = at + config.refreshSeconds();
            if (config.hub()) {
                Map<UUID, Long> owners = CosmeticService.activeAuroraSubscriptions(at);
                // A null result from the cosmetic service makes access unavailable without
                // publishing anything.
                if (owners == null) sourceAvailable = false;
                else try {
                    HashMap<UUID, Long> players = new HashMap<>(AccountRuntime.subscriptionPlayers(owners));
                    // Banned players are removed before the capacity check.
                    players.keySet().removeIf(id -> s.getPlayerList().getBans()
                        .isBanned(new NameAndId(id, "AuroraAccess")));
                    // Over the cap the exception is caught below, so no partial list is ever
                    // written.
                    if (players.size() > 8192) {
                        throw new IllegalArgumentException("Aurora capacity");
                    }
                    CosmeticLedger.VisualRights rights = CosmeticService.auroraVisualRights(at);
                    if (rights == null) throw new IllegalStateException("Cosmetic authority unavailable");
                    background(new AuroraSnapshot(at, players,
                        AccountRuntime.auroraVisuals(players.keySet(), rights)));
                } catch (RuntimeException invalid) {
                    sourceAvailable = false;
                    // Rate-limits this warning to once every 60 seconds, tracked separately from
                    // the worker's warning.
                    if (at >= warning) {
                        warning = at + 60;
                        LoggerFactory.getLogger("ForestAurora")
                            .warn("Aurora access data invalid or over capacity; no partial list published");
                    }
                }
            } else background(null);
        }
        // Iterates a copy because entries are removed. A transfer that is still connected 2
        // seconds after it started is ended with a reconnect message.
        for (Map.Entry<UUID, Transfer> e : List.copyOf(transfers.entrySet())) {
            ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
            if (p != e.getValue().player()) { transfers.remove(e.getKey()); continue; }
            if (at - e.getValue().started() >= 2) {
                p.connection.disconnect(text("reconnect"));
                transfers.remove(e.getKey());
            }
        }
        // The hub runs the portal logic and skips world enforcement and visual relays.
        if (config.hub()) { AuroraPortal.tick(s); return; }
        // The first player in list order claims a forest; later players with the same forest are
        // denied as concurrent sessions.
        HashSet<UUID> seen = new HashSet<>();
        for (ServerPlayer p : List.copyOf(s.getPlayerList().getPlayers())) {
            Component denied = accessDenied(s, p.getUUID());
            AuroraVisual view = visual(p.getUUID());
            if (denied == null && view != null && !seen.add(view.forest())) {
                denied = text("concurrent_session");
            }
            if (enforcedDeparture(p) && denied == null) denied = text("returning");
            // A player already being transferred is left alone until the transfer entry clears.
            if (denied != null && !transferring(p)) {
                enforcedDepartures.add(p);
                // Wounded timers are paused before departure. If the injury has paused ticks,
                // departure waits until a world-data save completes.
                WoundedService.pauseEnforced(p);
                WoundedState.Injury injury = WoundedState.get(s).injury(p.getUUID());
                if (injury != null && injury.pausedTicks() > 0) {
                    CompletableFuture<?> save = withdrawalSaves.get(p);
                    // The continue defers departure to a later tick while the save is scheduled or
                    // running.
                    if (save == null) { withdrawalSaves.put(p, s.getDataStorage().scheduleSave()); continue; }
                    if (!save.isDone()) continue;
                    // A failed save is retried every 100 server ticks after marking the wounded
                    // state dirty, and the player stays until it succeeds.
                    if (save.isCompletedExceptionally()) {
                        if (s.getTickCount() % 100 == 0) {
                            WoundedState.get(s).setDirty();
                            withdrawalSaves.put(p, s.getDataStorage().scheduleSave());
                        }
                        continue;
                    }
                }
                depart(p, denied);
            } else if (denied == null && !transferring(p) && p.isAlive() && !p.isSpectator()
                    && harborWelcomed.add(p.getUUID())) {
                p.sendSystemMessage(AuroraHarbor.text("entry").copy().withStyle(style -> style
                    .withClickEvent(new ClickEvent.RunCommand("/puertoaurora"))));
            }
        }
        // Visual relays run every 20 server ticks.
        if (s.getTickCount() % 20 == 0) relayVisuals(s);
    }

    /**
     * Compares every viewer and owner pair against the delivered record, so each tick's cost grows
     * with the square of the player count. Each owner whose visual changed for any viewer is also
     * bridged once.
     */
    private static void relayVisuals(MinecraftServer s) {
        HashSet<UUID> active = new HashSet<>();
        for (ServerPlayer p : s.getPlayerList().getPlayers()) active.add(p.getUUID());
        // Forgets viewers who are no longer online.
        delivered.keySet().retainAll(active);
        HashSet<UUID> changed = new HashSet<>();
        for (ServerPlayer viewer : s.getPlayerList().getPlayers()) {
            Map<UUID, AuroraVisual> sent = delivered.computeIfAbsent(viewer.getUUID(), id -> new HashMap<>());
            sent.keySet().retainAll(active);
            for (ServerPlayer owner : s.getPlayerList().getPlayers()) {
                AuroraVisual view = visual(owner.getUUID());
                if (view != null && !view.equals(sent.get(owner.getUUID()))) {
                    AccountRuntime.relayAurora(viewer, owner, view);
                    sent.put(owner.getUUID(), view);
                    changed.add(owner.getUUID());
                }
            }
        }
        for (UUID id : changed) {
            ServerPlayer p = s.getPlayerList().getPlayer(id);
            AuroraVisual view = visual(id);
            if (p != null && view != null) AccountRuntime.bridgeAurora(p, view);
        }
    }

    /**
     * Checks eligibility in order: local state, verified identity, live subscription, then the
     * hub's snapshot and the world's ready file. Failures tied to snapshot data set next to 0 so
     * the data is refreshed on the next tick.
     */
    public static boolean enter(ServerPlayer p) {
        if (!hub() || p.level().getServer() != server || !OfficialLobbyService.isLobbyPlayer(p)
                || AccountRuntime.blocked(p) || TutorialService.borrowed(p)
                || ClassArena.isolated(p)) return false;
        if (ForestSubject.verified(p) == null) {
            p.sendOverlayMessage(text("authentication_required"));
            return false;
        }
        Map<UUID, Long> owners = CosmeticService.activeAuroraSubscriptions(now());
        if (owners == null) {
            p.sendOverlayMessage(text("unavailable"));
            return false;
        }
        long until = AccountRuntime.subscriptionPlayers(owners).getOrDefault(p.getUUID(), 0L);
        if (until <= now()) {
            p.sendOverlayMessage(text("active_required"));
            return false;
        }
        AuroraSnapshot current = snapshot;
        if (!sourceAvailable || current == null || !current.allows(p.getUUID(), now(), config.maximumAgeSeconds())) {
            p.sendOverlayMessage(text("preparing"));
            next = 0L;
            return false;
        }
        AuroraSnapshot ready = receiverReady;
        if (ready == null || !ready.fresh(now(), config.maximumAgeSeconds())) {
            p.sendOverlayMessage(text("unavailable"));
            next = 0L;
            return false;
        }
        // The world must also list the player with at least 3 seconds left. With now at 1000, an
        // expiry of 1002 is refused and 1003 is accepted.
        if (!ready.allows(p.getUUID(), now(), config.maximumAgeSeconds())
                || ready.subscribers().getOrDefault(p.getUUID(), 0L) <= now() + 2) {
            p.sendOverlayMessage(text("preparing"));
            next = 0L;
            return false;
        }
        return transfer(p, config.worldHost(), config.worldPort(),
            config.worldBedrockPort(), text("entering")) == TransferResult.STARTED;
    }

    /**
     * Returns 1 or 0 as a command result. Combat, downed, borrowed-profile and activity-locked
     * players are refused with the same combat message.
     */
    public static int returnLobby(ServerPlayer p) {
        if (!world(p.level().getServer()) || !p.isAlive()) return 0;
        if (SurvivalCombat.active(p) || WoundedService.down(p) || ClassArena.borrowedProfile(p)) {
            p.sendOverlayMessage(Component.translatable("official_mode.braritec_rpg.lobby.combat"));
            return 0;
        }
        if (ClassArena.activityLocked(p)) {
            p.sendOverlayMessage(Component.translatable("official_mode.braritec_rpg.lobby.combat"));
            return 0;
        }
        return depart(p, text("returning")) ? 1 : 0;
    }

    /**
     * If the transfer is unavailable, the player is disconnected with the reason. A failed save
     * leaves them connected so the tick can try again later.
     */
    private static boolean depart(ServerPlayer p, Component reason) {
        TransferResult result = transfer(p, config.lobbyHost(), config.lobbyPort(),
            config.lobbyBedrockPort(), reason);
        if (result == TransferResult.UNAVAILABLE) p.connection.disconnect(reason);
        return result == TransferResult.STARTED;
    }
    /**
     * Saves the player before any transfer is sent, so the destination reads up-to-date data. The
     * transfer entry then stays until the 2-second timeout in tick or a disconnect.
     */
    private static TransferResult transfer(ServerPlayer p, String host, int port, int bedrockPort, Component message) {
        long at = now();
        if (transferring(p)) return TransferResult.UNAVAILABLE;
        // A default of Long.MIN_VALUE means no retry delay is active.
        if (p.level().getGameTime() < saveRetries.getOrDefault(p, Long.MIN_VALUE)) return TransferResult.SAVE_FAILED;
        // Hub lobby players must have a return point parked before they leave.
        if (config.hub() && OfficialLobbyService.isLobbyPlayer(p) && !AuroraPortal.parkReturn(p)) {
            p.sendOverlayMessage(text("unavailable"));
            return TransferResult.UNAVAILABLE;
        }
        Transfer prior = transfers.get(p.getUUID());
        // Replaces an entry left by an older instance with the same UUID, so only a live in-flight
        // transfer blocks a new one.
        if (prior != null && prior.player() != p) transfers.remove(p.getUUID());
        if (transfers.putIfAbsent(p.getUUID(), new Transfer(p, at)) != null) return TransferResult.UNAVAILABLE;
        // Any failure while closing the container, saving, or writing the checkpoint cancels the
        // transfer and blocks retries for 100 game ticks.
        try {
            p.closeContainer();
            ((ArenaPlayerListAccess) server.getPlayerList())
                .forestArenaSave(p);
            AuroraPlayerCheckpoint.save(p);
        } catch (IOException | RuntimeException failed) {
            transfers.remove(p.getUUID());
            saveRetries.put(p, p.level().getGameTime() + 100L);
            p.sendOverlayMessage(text("save_pending"));
            LoggerFactory.getLogger("ForestAurora")
                .warn("Aurora transfer withheld; native player checkpoint failed ({})",
                    failed.getClass().getSimpleName());
            return TransferResult.SAVE_FAILED;
        }
        saveRetries.remove(p);
        String subject = ForestSubject.verified(p);
        // Subjects with the bedrock prefix are moved through AuroraBedrock on the bedrock port,
        // and a port of 0 makes the transfer unavailable. Other players receive the native
        // transfer packet.
        if (subject != null && subject.startsWith("bedrock:")) {
            if (bedrockPort == 0 || !AuroraBedrock.transfer(p.getUUID(), host, bedrockPort)) {
                transfers.remove(p.getUUID());
                p.sendOverlayMessage(text("bedrock_unavailable"));
                return TransferResult.UNAVAILABLE;
            }
        } else p.connection.send(new ClientboundTransferPacket(host, port));
        p.sendSystemMessage(message);
        return TransferResult.STARTED;
    }

    private AuroraService() {}
}
