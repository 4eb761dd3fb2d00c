/*
 * Guards a strict "official" server mode. Joining players are either accepted as authenticated
 * Bedrock players or challenged with a random nonce that the client must answer with an
 * attestation; until then they are held in place as invulnerable spectators. Accepted players are
 * checked against persisted realm assignments, so quarantined players are transferred to the
 * quarantine host, and then pass through a capacity-limited admission queue. Only players with an
 * authorized session and an active queue slot may break, use or attack, per the gameplay gate.
 * Impossible-reach and request-flood signals, feedback submissions and lifecycle events are
 * appended to audit logs. Per-player state lives in static concurrent maps that `forget`, the tick
 * sweeps and server stop clear.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.balance.BalanceCampaignService;
import dev.braritec.rpg.bedrock.BedrockInterfaceService;
import dev.braritec.rpg.classarena.SupporterAdmission;
import dev.braritec.rpg.classarena.SupporterService;
import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import dev.braritec.rpg.feedback.FeedbackEligibilityAttachments;
import dev.braritec.rpg.feedback.PlayerSubmissionKind;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mmr.PlayerMmrViewData;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundTransferPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/** Fail-closed admission boundary for the official shared server. */
public final class OfficialSecurityService {
    /**
     * Cryptographic source for the 24-byte join nonces, so a client cannot predict the challenge
     * it will be sent.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Players with an outstanding challenge, keyed by UUID; an entry here means the attestation
     * has not yet been accepted, and `verify` relies on its absence to spot duplicates.
     */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();
    /**
     * One risk engine per player, created on the first signal. `forget` does not remove it, so
     * scores carry across reconnects until `expireRiskEvidence` drops them.
     */
    private static final Map<UUID, OfficialRiskEngine> RISKS = new ConcurrentHashMap<>();
    /**
     * Time of each player's latest risk signal; the 35-minute retention sweep reads only this map
     * to decide which engines in RISKS to discard.
     */
    private static final Map<UUID, Instant> RISK_ACTIVITY = new ConcurrentHashMap<>();
    /**
     * Players currently being transferred to quarantine; `routeToQuarantine` uses the set's add
     * result to run at most once per player until `forget` clears it.
     */
    private static final Set<UUID> ROUTING = ConcurrentHashMap.newKeySet();
    /**
     * Server tick by which a routed player must have left; `expireQuarantineRoutes` disconnects
     * anyone still online once that tick arrives.
     */
    private static final Map<UUID, Long> ROUTING_DEADLINES = new ConcurrentHashMap<>();
    /**
     * Players admitted through the Bedrock path, who skip the nonce challenge and are routed
     * without a transfer ticket.
     */
    private static final Set<UUID> BEDROCK = ConcurrentHashMap.newKeySet();
    /**
     * Position, rotation, game mode and invulnerability captured when a player is queued for lack
     * of capacity; the admission-queue tick keeps them pinned there and promotion restores mode
     * and invulnerability.
     */
    private static final Map<UUID, QueuedPlayerState> QUEUED_PLAYER_STATES = new ConcurrentHashMap<>();
    /**
     * The same snapshot taken at the start of a challenge, before staging changes anything, so
     * `restorePendingState` can put the player back exactly as they joined.
     */
    private static final Map<UUID, PendingPlayerState> PENDING_PLAYER_STATES = new ConcurrentHashMap<>();
    private static final OfficialSessionGate SESSIONS = new OfficialSessionGate();
    private static final OfficialRequestBurstTracker REQUEST_BURSTS = new OfficialRequestBurstTracker();
    /**
     * Set once by `initialize`; it stays null until then, and `isAuthorized` and `recordRisk`
     * treat null as strict mode off.
     */
    private static OfficialSecurityConfig config;
    private static OfficialAuditLog audit;
    private static OfficialAuditLog feedbackAudit;
    /**
     * These services are created only when strict mode is enabled, so every path that uses them is
     * reached only after the enabled check in `initialize`.
     */
    private static OfficialTransferTicketService transferTickets;
    private static OfficialRealmAssignmentStore assignments;
    private static OfficialServerLimits limits;
    private static OfficialAdmissionQueue admissionQueue;
    /**
     * Makes `initialize` idempotent; a second call returns before any registration is repeated.
     */
    private static boolean initialized;
    /**
     * Replaced at every SERVER_STARTING, so the audit entries of one server run share an id that
     * differs from the next run.
     */
    private static String runtimeSessionId = UUID.randomUUID().toString();

    private OfficialSecurityService() {}

    /**
     * Startup order matters: configuration is read before anything depends on it, the server's own
     * build digests are verified before any audit log exists, and the transfer secret is loaded
     * before the ticket service and assignment store that share it. Any mismatch or missing
     * requirement throws IllegalStateException and aborts startup rather than running in a weaker
     * mode.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // The three payload types are registered before the enabled check, so they are known
        // whether strict mode is on or off.
        PayloadTypeRegistry.clientboundPlay().register(
                OfficialChallengePayload.TYPE, OfficialChallengePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                OfficialTransferTicketPayload.TYPE, OfficialTransferTicketPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                OfficialAttestationPayload.TYPE, OfficialAttestationPayload.CODEC);
        config = OfficialSecurityConfig.fromSystemProperties();
        // With strict mode off, none of the events, ticks or gates below are registered, and
        // `isAuthorized` lets everyone through.
        if (!config.enabled()) {
            BraritecRpgMod.LOGGER.info("Modo de servidor oficial desactivado; no se restringen modpacks externos.");
            return;
        }
        limits = OfficialServerLimits.fromSystemProperties();
        // The clock passed to the queue is milliseconds derived from System.nanoTime, e.g.
        // 5_000_000_000 ns gives 5000 ms; supporter priority is supplied through SupporterService.
        admissionQueue = new OfficialAdmissionQueue(limits.activePlayers(), limits.queuedPlayers(),
                SupporterService::priority, () -> System.nanoTime() / 1_000_000L);
        // The official server itself must present only the approved RPG jar.
        OfficialBuildIdentity serverIdentity = OfficialBuildIdentity.inspectRuntime();
        // Both the mod build digest and the digest of the whole mod inventory must equal the
        // configured values; an extra or altered mod changes the inventory digest and stops
        // startup.
        if (!config.expectedBuildSha256().equals(serverIdentity.buildSha256())
                || !config.expectedServerModInventorySha256().equals(serverIdentity.modInventorySha256())) {
            throw new IllegalStateException(
                    "The official server runtime does not match its approved release digests");
        }
        audit = new OfficialAuditLog(config.auditDirectory(), config.realm());
        feedbackAudit = new OfficialAuditLog(config.auditDirectory().resolve("feedback"),
                "feedback-" + config.realm());
        // The same secret bytes key both the transfer ticket service and the realm assignment
        // store.
        byte[] transferSecret = loadTransferSecret();
        transferTickets = new OfficialTransferTicketService(transferSecret);
        // A primary realm with a blank quarantine host would have nowhere to send players whose
        // assignment is QUARANTINE, so startup refuses it.
        if (config.realm().equals("primary") && config.quarantineHost().isBlank()) {
            throw new IllegalStateException(
                    "The primary official realm requires a quarantine host");
        }
        assignments = new OfficialRealmAssignmentStore(config.assignmentFile(), transferSecret);
        ServerLifecycleEvents.SERVER_STARTING.register(server -> runtimeSessionId = UUID.randomUUID().toString());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> audit.append(
                "server_session_started",
                Map.of("sessionId", runtimeSessionId,
                       "modVersion", serverIdentity.version(),
                       "buildSha256", serverIdentity.buildSha256(),
                       "realm", config.realm(),
                       "modInventorySha256", serverIdentity.modInventorySha256(),
                       "bedrockItemCatalog", BedrockInterfaceService.catalogEvidence())));
        // The gameplay gate is registered before JOIN, so the block, use and attack callbacks
        // already exist when the first player arrives.
        registerGameplayGate();
        ServerLifecycleEvents.SERVER_STARTED.register(OfficialSecurityService::applyOfficialWorldBorder);
        ServerPlayConnectionEvents.JOIN.register((ServerPlayConnectionEvents.Join) (handler, sender, server) -> challenge(handler.player, server));
        // On disconnect, staging is undone first, then the player's queue slot is released
        // (possibly promoting someone), then all per-player entries are dropped.
        ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (handler, server) -> {
            OfficialAdmissionStaging.restore(handler.player);
            releaseAdmission(handler.player.getUUID(), server);
            forget(handler.player.getUUID());
        });
        ServerPlayNetworking.registerGlobalReceiver(OfficialAttestationPayload.TYPE,
                (payload, context) -> verify(context.player(), payload));
        // Each of the first four jobs is registered with interval 1, which is taken here as
        // running every tick; risk retention is registered with 200, as a coarser sweep.
        RpgServerTickCoordinator.register("official_attestation_timeouts", 1,
                OfficialSecurityService::expireChallenges);
        RpgServerTickCoordinator.register("official_pending_session_staging", 1,
                OfficialSecurityService::tickPendingSessions);
        RpgServerTickCoordinator.register("official_admission_queue", 1,
                OfficialSecurityService::tickAdmissionQueue);
        RpgServerTickCoordinator.register("official_quarantine_route_deadlines", 1,
                OfficialSecurityService::expireQuarantineRoutes);
        RpgServerTickCoordinator.register("official_risk_retention", 200,
                OfficialSecurityService::expireRiskEvidence);
        // Clears every in-memory map on stop so nothing from one server run leaks into the next;
        // risk engines and queue state are not persisted anywhere here.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            audit.append("server_session_stopped", Map.of("sessionId", runtimeSessionId));
            PENDING.clear();
            RISKS.clear();
            RISK_ACTIVITY.clear();
            ROUTING.clear();
            ROUTING_DEADLINES.clear();
            BEDROCK.clear();
            QUEUED_PLAYER_STATES.clear();
            PENDING_PLAYER_STATES.clear();
            admissionQueue.clear();
            SESSIONS.clear();
            OfficialAdmissionStaging.clear();
            REQUEST_BURSTS.clear();
        });
        audit.append("official_security_started", Map.of(
                "realm", config.realm(), "protocol", "braritec-official-v4",
                "activePlayers", limits.activePlayers(),
                "queuedPlayers", limits.queuedPlayers(),
                "worldRadiusBlocks", limits.worldRadiusBlocks()));
        // The automatic quarantine setting only produces an audit entry and a warning; nothing in
        // this class creates a persistent assignment from it.
        if (config.automaticQuarantine()) {
            audit.append("automatic_quarantine_suppressed", Map.of(
                    "reason", "PER_CASE_HUMAN_REVIEW_REQUIRED",
                    "persistentAssignmentsCreated", false));
            BraritecRpgMod.LOGGER.warn("AUTOMATIC_QUARANTINE no crea sanciones persistentes: cada caso requiere revisi\u00f3n humana");
        }
        BraritecRpgMod.LOGGER.warn("Servidor oficial en modo estricto: realm={}", config.realm());
    }

    /**
     * Runs on every join. Bedrock admission is decided first; only non-Bedrock players get a nonce
     * and are staged until `verify` accepts their answer or `expireChallenges` disconnects them.
     */
    private static void challenge(ServerPlayer player, MinecraftServer server) {
        OfficialBedrockIdentity.Admission bedrock = OfficialBedrockIdentity.admission(
                config.allowAuthenticatedBedrock(),
                OfficialBedrockIdentity.authenticated(player.getUUID()));
        if (bedrock == OfficialBedrockIdentity.Admission.BEDROCK_DISABLED) {
            audit.append("bedrock_rejected", Map.of("player", player.getUUID(), "reason", "OPERATOR_DISABLED"));
            player.connection.disconnect(Component.literal("El acceso Bedrock no est\u00e1 habilitado en este servidor."));
            return;
        }
        if (bedrock == OfficialBedrockIdentity.Admission.BEDROCK_AUTHENTICATED) {
            authorizeBedrock(player);
            return;
        }
        // 24 random bytes become a 48-character hexadecimal nonce that the attestation must echo.
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String nonce = HexFormat.of().formatHex(bytes);
        SESSIONS.begin(player.getUUID());
        // The deadline is absolute: joining at tick 1000 with a 200-tick timeout gives deadline
        // 1200, and the player is dropped at tick 1201.
        PENDING.put(player.getUUID(), new Pending(nonce, server.getTickCount() + config.handshakeTimeoutTicks()));
        // The snapshot is taken before OfficialAdmissionStaging.begin so it holds the player's
        // real pre-join state, not the staged one.
        PENDING_PLAYER_STATES.put(player.getUUID(), new PendingPlayerState(
                player.gameMode.getGameModeForPlayer(), player.isPermanentlyInvulnerable(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        OfficialAdmissionStaging.begin(player);
        player.setDeltaMovement(Vec3.ZERO);
        audit.append("join_challenge", Map.of("player", player.getUUID(), "name", player.getGameProfile().name()));
        ServerPlayNetworking.send(player, new OfficialChallengePayload(nonce));
    }

    /**
     * Bedrock players begin and authorize their session in one step, with no nonce. The realm
     * assignment check then decides between refusal, quarantine transfer or normal admission.
     */
    private static void authorizeBedrock(ServerPlayer player) {
        UUID playerId = player.getUUID();
        SESSIONS.begin(playerId);
        if (!SESSIONS.authorize(playerId)) {
            player.connection.disconnect(Component.literal("La sesi\u00f3n Bedrock oficial no pudo autorizarse."));
            return;
        }
        BEDROCK.add(playerId);
        audit.append("session_authorized", Map.of(
                "player", playerId, "name", player.getGameProfile().name(),
                "platform", "BEDROCK_FLOODGATE", "sessionId", runtimeSessionId));
        // The store is refreshed before each lookup so assignments written elsewhere since the
        // last read are taken into account.
        assignments.refresh();
        OfficialRealmAssignmentStore.Status assignment = assignments.status(
                playerId, Instant.now());
        // A quarantine realm accepts only players whose assignment is currently QUARANTINE; every
        // other realm name goes through the else branch.
        if (config.realm().equals("quarantine")) {
            if (assignment != OfficialRealmAssignmentStore.Status.QUARANTINE) {
                forget(playerId);
                player.connection.disconnect(Component.literal("Esta instancia Bedrock s\u00f3lo acepta sesiones derivadas a cuarentena."));
                return;
            }
        } else {
            if (assignment == OfficialRealmAssignmentStore.Status.QUARANTINE) {
                routeToQuarantine(player, "PERSISTED_ASSIGNMENT");
                return;
            }
            // An expired assignment is released on a best-effort basis; if persisting that fails,
            // the failure is audited and the player is still admitted.
            if (assignment == OfficialRealmAssignmentStore.Status.EXPIRED) {
                try {
                    assignments.expire(playerId, Instant.now());
                } catch (RuntimeException failure) {
                    audit.append("quarantine_expiry_persistence_failed",
                            Map.of("player", playerId, "error", failure.getClass().getSimpleName()));
                }
            }
        }
        completeAdmission(player);
    }

    /**
     * Handles an attestation reply. The decision starts from the policy result, is downgraded when
     * a quarantine realm rejects the transfer ticket, and any RuntimeException while decoding or
     * validating becomes REJECT_PROTOCOL. Every decision is audited before it is acted on.
     */
    private static void verify(ServerPlayer player, OfficialAttestationPayload payload) {
        Pending pending = PENDING.get(player.getUUID());
        // A repeat reply after acceptance finds no pending entry but an authorized session and is
        // ignored; a reply with no pending entry and no authorized session falls through to
        // REJECT_NONCE.
        if (pending == null && SESSIONS.isAuthorized(player.getUUID())) {
            audit.append("attestation_duplicate_ignored", Map.of("player", player.getUUID()));
            return;
        }
        OfficialAttestationPolicy.Decision decision;
        OfficialAttestation attestation = null;
        try {
            attestation = payload.decode();
            decision = pending == null
                    ? OfficialAttestationPolicy.Decision.REJECT_NONCE
                    : OfficialAttestationPolicy.evaluate(config, pending.nonce(), attestation);
            if (decision == OfficialAttestationPolicy.Decision.ACCEPT && config.realm().equals("quarantine")) {
                // The ticket is checked only once the attestation itself was accepted, and
                // validateAndConsume is called with the player's UUID, so a ticket issued to
                // another player or already used does not pass.
                OfficialTransferTicketService.Validation ticket = transferTickets.validateAndConsume(
                        player.getUUID(), attestation.transferTicket(), Instant.now());
                if (ticket != OfficialTransferTicketService.Validation.ACCEPT) {
                    decision = OfficialAttestationPolicy.Decision.REJECT_TRANSFER_TICKET;
                    audit.append("transfer_ticket_rejected", Map.of(
                            "player", player.getUUID(), "decision", ticket.name()));
                }
            }
        } catch (RuntimeException malformed) {
            decision = OfficialAttestationPolicy.Decision.REJECT_PROTOCOL;
        }
        audit.append("attestation", Map.of("player", player.getUUID(), "decision", decision.name()));
        if (decision == OfficialAttestationPolicy.Decision.ACCEPT) {
            // The pending entry is removed before authorization so the timeout sweep cannot
            // disconnect a player who has just passed.
            PENDING.remove(player.getUUID());
            if (!SESSIONS.authorize(player.getUUID())) {
                player.connection.disconnect(Component.literal("La sesi\u00f3n oficial ya no es v\u00e1lida. Reconecta."));
                return;
            }
            // State is restored as soon as the session is authorized, before the realm checks, so
            // even a player about to be transferred or refused first gets back their original mode
            // and position.
            restorePendingState(player);
            audit.append("session_authorized", Map.of("player", player.getUUID()));
            // Only the realm names "quarantine" and "primary" consult assignments here; any other
            // realm goes straight to admission.
            if (config.realm().equals("quarantine")) {
                assignments.refresh();
                if (assignments.status(player.getUUID(), Instant.now())
                        != OfficialRealmAssignmentStore.Status.QUARANTINE) {
                    forget(player.getUUID());
                    player.connection.disconnect(Component.literal("La asignaci\u00f3n de cuarentena ya no est\u00e1 activa. Vuelve al servidor principal."));
                    return;
                }
            } else if (config.realm().equals("primary")) {
                Instant now = Instant.now();
                assignments.refresh();
                OfficialRealmAssignmentStore.Status assignment =
                        assignments.status(player.getUUID(), now);
                if (assignment == OfficialRealmAssignmentStore.Status.QUARANTINE) {
                    routeToQuarantine(player, "PERSISTED_ASSIGNMENT");
                    return;
                }
                // Unlike the Bedrock path, a successful expiry is audited here with whether the
                // assignment was actually released, and a persistence failure is also logged as an
                // error.
                if (assignment == OfficialRealmAssignmentStore.Status.EXPIRED) {
                    try {
                        boolean released = assignments.expire(player.getUUID(), now);
                        audit.append("quarantine_expired", Map.of(
                                "player", player.getUUID(), "released", released));
                    } catch (RuntimeException persistenceFailure) {
                        audit.append("quarantine_expiry_persistence_failed", Map.of(
                                "player", player.getUUID(),
                                "error", persistenceFailure.getClass().getSimpleName()));
                        BraritecRpgMod.LOGGER.error(
                                "No se pudo registrar el vencimiento de cuarentena", persistenceFailure);
                    }
                }
            }
            completeAdmission(player);
        } else {
            // Every rejection drops all per-player state and disconnects with the decision name
            // shown to the player.
            forget(player.getUUID());
            player.connection.disconnect(Component.literal(
                    "Cliente no autorizado para el servidor oficial (" + decision.name()
                            + "). Repara o actualiza Forest of Dearest Wishes."));
        }
    }

    /**
     * Checks only players currently online; an entry is timed out once the current tick is
     * strictly past its deadline.
     */
    private static void expireChallenges(MinecraftServer server) {
        long tick = server.getTickCount();
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            Pending pending = PENDING.get(player.getUUID());
            if (pending != null && pending.deadlineTick() < tick) {
                PENDING.remove(player.getUUID());
                audit.append("attestation_timeout", Map.of("player", player.getUUID()));
                player.connection.disconnect(Component.literal(
                        "Este servidor requiere el cliente oficial y actualizado de Forest of Dearest Wishes."));
            }
        }
    }

    /**
     * Runs every tick while a challenge is open: the player is pulled back to the saved position
     * and rotation, stopped, and kept as an invulnerable spectator, so movement or game-mode
     * changes made during the challenge do not stick.
     */
    private static void tickPendingSessions(MinecraftServer server) {
        for (Map.Entry<UUID, PendingPlayerState> entry : PENDING_PLAYER_STATES.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Skips players that are offline or whose challenge is no longer pending, so accepted
            // players are not pulled back.
            if (player == null || !PENDING.containsKey(entry.getKey())) continue;
            PendingPlayerState state = entry.getValue();
            player.teleportTo(state.x(), state.y(), state.z());
            player.setYRot(state.yaw());
            player.setXRot(state.pitch());
            player.setDeltaMovement(Vec3.ZERO);
            player.setGameMode(GameType.SPECTATOR);
            player.setPermanentlyInvulnerable(true);
        }
    }

    /**
     * Consumes the pending snapshot; a null result (e.g. Bedrock players, who never got one)
     * leaves the player untouched.
     */
    private static void restorePendingState(ServerPlayer player) {
        PendingPlayerState state = PENDING_PLAYER_STATES.remove(player.getUUID());
        if (state == null) return;
        OfficialAdmissionStaging.restore(player);
        player.teleportTo(state.x(), state.y(), state.z());
        player.setYRot(state.yaw());
        player.setXRot(state.pitch());
        player.setGameMode(state.gameType());
        player.setPermanentlyInvulnerable(state.invulnerable());
        player.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Installs the gameplay checks. Non-server players pass block breaking and attacks through
     * unchanged, unauthorized server players are denied everything, and block breaking and attacks
     * are also limited by reach.
     */
    private static void registerGameplayGate() {
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) return true;
            if (!isAuthorized(serverPlayer)) return false;
            // Squared distance to the block's centre; 42.25 is 6.5 squared, so a block 7 blocks
            // away gives 49 and is refused and reported as IMPOSSIBLE_REACH.
            double distance = serverPlayer.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (distance <= 42.25) return true;
            recordRisk(serverPlayer, OfficialRiskEngine.Signal.IMPOSSIBLE_REACH,
                    Map.of("action", "block_break", "distanceSquared", distance));
            return false;
        });
        // Using a block or an entity is gated by authorization only; no reach limit is applied to
        // these two.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                player instanceof ServerPlayer serverPlayer && !isAuthorized(serverPlayer)
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
                player instanceof ServerPlayer serverPlayer && !isAuthorized(serverPlayer)
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
            if (!isAuthorized(serverPlayer)) return InteractionResult.FAIL;
            // Attacks use the squared distance to the entity's position against the same 6.5-block
            // limit as block breaking.
            double distance = serverPlayer.distanceToSqr(entity);
            if (distance <= 42.25) return InteractionResult.PASS;
            recordRisk(serverPlayer, OfficialRiskEngine.Signal.IMPOSSIBLE_REACH,
                    Map.of("action", "entity_attack", "distanceSquared", distance,
                            "target", entity.getType().toString()));
            return InteractionResult.FAIL;
        });
    }

    /**
     * A player waiting for supporter admission is always refused. Otherwise, with strict mode off
     * or not yet configured, everyone passes; with it on, both an authorized session and an active
     * queue slot are required, since && binds tighter than ||.
     */
    public static boolean isAuthorized(ServerPlayer player) {
        if (SupporterAdmission.waiting(player)) return false;
        return config == null || !config.enabled()
                || SESSIONS.isAuthorized(player.getUUID())
                && admissionQueue.isActive(player.getUUID());
    }

    public static boolean isStrictEnabled() {
        return config != null && config.enabled();
    }

    public static boolean isPrimaryRealm() {
        return isStrictEnabled() && "primary".equals(config.realm());
    }

    /**
     * Writes nothing until strict mode is initialized and the audit log exists.
     */
    static void recordModeEvent(String event, Map<String, ?> fields) {
        if (audit != null && isStrictEnabled()) audit.append(event, fields);
    }

    /**
     * In strict mode only players admitted through the Bedrock path count. With strict mode off it
     * falls back to the system property together with OfficialBedrockIdentity's authentication
     * check, and in both cases the player must still pass isAuthorized.
     */
    public static boolean isAuthenticatedBedrock(ServerPlayer player) {
        return player != null && isAuthorized(player) && (BEDROCK.contains(player.getUUID())
                || !isStrictEnabled()
                        && Boolean.getBoolean("braritec.official.allowAuthenticatedBedrock")
                        && OfficialBedrockIdentity.authenticated(player.getUUID()));
    }

    /**
     * Appends a player-submitted feedback record to the separate feedback log. Callers must only
     * invoke it for authorized players in strict mode, otherwise IllegalStateException is thrown,
     * and `balance` must be non-null when kind is BALANCE.
     */
    public static void recordPlayerSubmission(ServerPlayer player, PlayerSubmissionKind kind,
            String message, boolean includeActivityContext, BalanceFeedbackAnswers balance) {
        if (!isStrictEnabled() || feedbackAudit == null || !isAuthorized(player)) {
            throw new IllegalStateException("Player feedback is available only to authorized official sessions");
        }
        // Insertion order is kept so the audit entry lists fields in the order written here.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("player", player.getUUID());
        fields.put("name", player.getGameProfile().name());
        fields.put("realm", config.realm());
        fields.put("kind", kind.name());
        fields.put("message", message);
        // orElseThrow fails the submission if the mod's container cannot be found.
        fields.put("modVersion", FabricLoader.getInstance().getModContainer("braritec_rpg")
                .orElseThrow().getMetadata().getVersion().getFriendlyString());
        fields.put("playTimeTicks", customStat(player, net.minecraft.stats.Stats.PLAY_TIME));
        fields.put("activeSurvivalTicks",
                FeedbackEligibilityAttachments.get(player).activeSurvivalTicks());
        fields.put("activityContextIncluded", includeActivityContext);
        if (includeActivityContext) {
            fields.put("dimension", player.level().dimension().identifier().toString());
            fields.put("mobKills", customStat(player, net.minecraft.stats.Stats.MOB_KILLS));
            fields.put("playerKills", customStat(player, net.minecraft.stats.Stats.PLAYER_KILLS));
            fields.put("deaths", customStat(player, net.minecraft.stats.Stats.DEATHS));
            fields.put("raidsWon", customStat(player, net.minecraft.stats.Stats.RAID_WIN));
            fields.put("damageDealt", customStat(player, net.minecraft.stats.Stats.DAMAGE_DEALT));
            fields.put("damageTaken", customStat(player, net.minecraft.stats.Stats.DAMAGE_TAKEN));
            fields.put("distanceCm", distanceTravelled(player));
            PlayerMmrViewData mmr = PlayerMmrAttachments.get(player);
            // An unsynced MMR view records the text UNAVAILABLE and zero rated combats instead of
            // unsynced numbers.
            fields.put("mmr", mmr.synced() ? mmr.rating() : "UNAVAILABLE");
            fields.put("ratedCombats", mmr.synced() ? mmr.ratedCombatsCompleted() : 0);
            fields.put("rpgRank", PlayerProgressionAttachments.getOrCreate(player).rpgRank());
        }
        if (kind == PlayerSubmissionKind.BALANCE) {
            // The campaign service is updated before the fields are written, and its returned
            // context supplies the campaign fields.
            BalanceCampaignService.FeedbackContext campaign =
                    BalanceCampaignService.recordHumanFeedback(player, balance);
            fields.put("balanceTopic", balance.topic().name());
            fields.put("difficulty", balance.difficulty());
            fields.put("fatigue", balance.fatigue());
            fields.put("rewards", balance.rewards());
            fields.put("progressionPace", balance.progressionPace());
            fields.put("exploitConcern", balance.exploitConcern());
            fields.put("campaignTelemetryEnabled", campaign.telemetryEnabled());
            fields.put("campaignSession", campaign.sessionId());
            fields.put("balanceProfile", campaign.balanceProfile());
            fields.put("campaignStage", campaign.stage());
        }
        feedbackAudit.append("player_submission", fields);
    }

    /**
     * Reads a vanilla custom statistic counter for the player.
     */
    private static int customStat(ServerPlayer player, Identifier id) {
        return player.getStats().getValue(net.minecraft.stats.Stats.CUSTOM.get(id));
    }

    /**
     * The first term is widened to long, so the sum of the eight per-mode centimetre counters is
     * done in long arithmetic and cannot overflow int.
     */
    private static long distanceTravelled(ServerPlayer player) {
        return (long) customStat(player, net.minecraft.stats.Stats.WALK_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.SPRINT_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.SWIM_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.FLY_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.AVIATE_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.MINECART_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.BOAT_ONE_CM)
                + customStat(player, net.minecraft.stats.Stats.HORSE_ONE_CM);
    }

    /**
     * Feeds one signal into the player's risk engine and audits the full snapshot. With strict
     * mode off nothing is recorded and OBSERVE is returned. A REVIEW_FOR_QUARANTINE result only
     * writes a review request linked by the evidence hash; no transfer or assignment is made here.
     */
    public static OfficialRiskEngine.Action recordRisk(ServerPlayer player,
                                                       OfficialRiskEngine.Signal signal,
                                                       Map<String, ?> details) {
        if (config == null || !config.enabled()) return OfficialRiskEngine.Action.OBSERVE;
        OfficialRiskEngine engine = RISKS.computeIfAbsent(
                player.getUUID(), ignored -> new OfficialRiskEngine());
        Instant now = Instant.now();
        RISK_ACTIVITY.put(player.getUUID(), now);
        OfficialRiskEngine.Action action = engine.record(signal, now);
        OfficialRiskEngine.Snapshot snapshot = engine.snapshot(now);
        Map<String, Object> fields = new LinkedHashMap<>();
        // Caller details are copied first, so the fixed keys written after them overwrite any
        // caller entry with the same name.
        if (details != null) fields.putAll(details);
        fields.put("player", player.getUUID());
        fields.put("signal", signal.name());
        fields.put("score", snapshot.totalScore());
        fields.put("persistentReviewScore", snapshot.persistentReviewScore());
        fields.put("reviewCategories", snapshot.reviewCategories());
        fields.put("reviewSignals", snapshot.reviewSignals());
        fields.put("reviewObservations", snapshot.reviewObservations());
        fields.put("decision", action.name());
        // The audit log returns a hash for the appended entry, which the review request references
        // as its evidence.
        String evidenceHash = audit.append("risk_signal", fields);
        if (action == OfficialRiskEngine.Action.REVIEW_FOR_QUARANTINE) {
            audit.append("risk_review_requested", Map.of(
                    "player", player.getUUID(), "evidenceHash", evidenceHash,
                    "automaticPersistentAction", false,
                    "requiredDisposition", "PER_CASE_HUMAN_REVIEW",
                    "persistentReviewScore", snapshot.persistentReviewScore(),
                    "reviewCategories", snapshot.reviewCategories(),
                    "reviewSignals", snapshot.reviewSignals(),
                    "reviewObservations", snapshot.reviewObservations()));
        }
        return action;
    }

    /**
     * Reports a risk signal only when the burst tracker says this rejection completes a burst,
     * keyed by the level's game time.
     */
    public static void noteRejectedRequest(ServerPlayer player) {
        if (config == null || !config.enabled()) return;
        if (REQUEST_BURSTS.rejected(player.getUUID(), player.level().getGameTime())) {
            // The window and count recorded here are fixed literals in the audit entry, not values
            // read back from the tracker.
            recordRisk(player, OfficialRiskEngine.Signal.PACKET_FLOOD, Map.of(
                    "action", "mod_request", "windowTicks", 20L, "rejectedRequests", 40));
        }
    }

    /**
     * Drops per-player challenge, routing, Bedrock, staging snapshot, burst and session state.
     * Risk engines and queued snapshots are left alone; those are cleared by the retention sweep
     * and `releaseAdmission`.
     */
    private static void forget(UUID playerId) {
        PENDING.remove(playerId);
        ROUTING.remove(playerId);
        ROUTING_DEADLINES.remove(playerId);
        BEDROCK.remove(playerId);
        PENDING_PLAYER_STATES.remove(playerId);
        REQUEST_BURSTS.forget(playerId);
        SESSIONS.forget(playerId);
    }

    /**
     * Discards risk engines whose last signal is more than 35 minutes old.
     */
    private static void expireRiskEvidence(MinecraftServer server) {
        Instant cutoff = Instant.now().minus(Duration.ofMinutes(35L));
        for (Map.Entry<UUID, Instant> entry : RISK_ACTIVITY.entrySet()) {
            if (!entry.getValue().isBefore(cutoff)) continue;
            UUID playerId = entry.getKey();
            // The two-argument remove succeeds only if the timestamp is still the one read, so a
            // signal recorded meanwhile keeps the engine alive.
            if (RISK_ACTIVITY.remove(playerId, entry.getValue())) {
                RISKS.remove(playerId);
            }
        }
    }

    /**
     * Asks the queue for a slot. ACTIVE admits at once, REJECTED_QUEUE_FULL drops and disconnects
     * the player, and any other decision leaves the player waiting in staging at their current
     * spot.
     */
    private static void completeAdmission(ServerPlayer player) {
        OfficialAdmissionQueue.Decision decision = admissionQueue.join(player.getUUID());
        if (decision == OfficialAdmissionQueue.Decision.ACTIVE) {
            audit.append("gameplay_admitted", Map.of(
                    "player", player.getUUID(), "active", admissionQueue.activeCount(),
                    "capacity", admissionQueue.activeCapacity(),
                    "sessionId", runtimeSessionId, "realm", config.realm()));
            OfficialLobbyService.onAdmitted(player);
            return;
        }
        if (decision == OfficialAdmissionQueue.Decision.REJECTED_QUEUE_FULL) {
            audit.append("queue_rejected", Map.of(
                    "player", player.getUUID(), "active", admissionQueue.activeCount(),
                    "waiting", admissionQueue.waitingCount()));
            forget(player.getUUID());
            player.connection.disconnect(Component.literal(
                    "El servidor y su cola est\u00e1n llenos. Int\u00e9ntalo de nuevo en unos minutos."));
            return;
        }
        // The snapshot is taken before staging starts, so promotion can restore the pre-queue game
        // mode and invulnerability.
        QUEUED_PLAYER_STATES.put(player.getUUID(), new QueuedPlayerState(
                player.gameMode.getGameModeForPlayer(), player.isPermanentlyInvulnerable(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()));
        OfficialAdmissionStaging.begin(player);
        audit.append("queue_joined", Map.of(
                "player", player.getUUID(), "position", admissionQueue.position(player.getUUID()),
                "waiting", admissionQueue.waitingCount()));
        notifyWaitingPlayers(player.level().getServer());
    }

    /**
     * Frees the leaving player's slot. If the queue promotes someone, that player is restored from
     * their queued snapshot, told they are in, and admitted to the lobby; an offline promoted UUID
     * is skipped. Position is not restored because the queue tick already held the player at the
     * saved spot.
     */
    private static void releaseAdmission(UUID playerId, MinecraftServer server) {
        // The leaving player's own snapshot is removed first so it is not restored or pinned
        // again.
        QUEUED_PLAYER_STATES.remove(playerId);
        admissionQueue.leave(playerId).ifPresent(promotedId -> {
            ServerPlayer promoted = server.getPlayerList().getPlayer(promotedId);
            if (promoted == null) return;
            QueuedPlayerState state = QUEUED_PLAYER_STATES.remove(promotedId);
            if (state != null) {
                OfficialAdmissionStaging.restore(promoted);
                promoted.setGameMode(state.gameType());
                promoted.setPermanentlyInvulnerable(state.invulnerable());
            }
            promoted.sendSystemMessage(Component.literal(
                    "\u00a7a\u00a1Entraste! Se liber\u00f3 una plaza en el servidor."));
            audit.append("queue_promoted", Map.of(
                    "player", promotedId, "active", admissionQueue.activeCount(),
                    "waiting", admissionQueue.waitingCount(),
                    "sessionId", runtimeSessionId, "realm", config.realm()));
            OfficialLobbyService.onAdmitted(promoted);
        });
        notifyWaitingPlayers(server);
    }

    /**
     * Sends each waiting player their place on the action bar; position 0 or less means not
     * waiting. Third of seven waiting with 50 active slots shows "cola 3/7 · límite activo 50".
     */
    private static void notifyWaitingPlayers(MinecraftServer server) {
        for (ServerPlayer waiting : server.getPlayerList().getPlayers()) {
            int position = admissionQueue.position(waiting.getUUID());
            if (position > 0) {
                waiting.sendSystemMessage(Component.literal(
                        "\u00a7eServidor lleno · cola " + position + "/"
                                + admissionQueue.waitingCount()
                                + " · límite activo " + admissionQueue.activeCapacity()),
                        true);
            }
        }
    }

    /**
     * Holds every queued online player at the saved position and rotation each tick, and refreshes
     * queue positions every 40 ticks.
     */
    private static void tickAdmissionQueue(MinecraftServer server) {
        for (Map.Entry<UUID, QueuedPlayerState> entry : QUEUED_PLAYER_STATES.entrySet()) {
            ServerPlayer waiting = server.getPlayerList().getPlayer(entry.getKey());
            if (waiting == null) continue;
            QueuedPlayerState state = entry.getValue();
            waiting.teleportTo(state.x(), state.y(), state.z());
            waiting.setYRot(state.yaw());
            waiting.setXRot(state.pitch());
            waiting.setDeltaMovement(Vec3.ZERO);
        }
        if (server.getTickCount() % 40 == 0) notifyWaitingPlayers(server);
    }

    /**
     * A route started at tick 500 gets deadline 600 and, if the player is still connected at tick
     * 600, they are disconnected.
     */
    private static void expireQuarantineRoutes(MinecraftServer server) {
        long tick = server.getTickCount();
        for (Map.Entry<UUID, Long> entry : ROUTING_DEADLINES.entrySet()) {
            if (entry.getValue() > tick) continue;
            UUID playerId = entry.getKey();
            // Conditional removal leaves a deadline alone if it was replaced meanwhile.
            ROUTING_DEADLINES.remove(playerId, entry.getValue());
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            if (player == null) continue;
            audit.append("quarantine_transfer_timeout", Map.of(
                    "player", playerId, "action", "DISCONNECT_REVOKED_SESSION"));
            player.connection.disconnect(Component.literal(
                    "La sesión principal fue revocada. Reconecta mediante el traslado de cuarentena."));
        }
    }

    /**
     * Centres every loaded dimension's border at 0,0 with the configured diameter, after the
     * server has started and its levels exist.
     */
    private static void applyOfficialWorldBorder(MinecraftServer server) {
        int dimensions = 0;
        for (ServerLevel level : server.getAllLevels()) {
            WorldBorder border = level.getWorldBorder();
            border.setCenter(0.0, 0.0);
            border.setSize(limits.worldDiameterBlocks());
            dimensions++;
        }
        audit.append("world_border_applied", Map.of(
                "centerX", 0, "centerZ", 0, "radiusBlocks", limits.worldRadiusBlocks(),
                "diameterBlocks", (long) limits.worldDiameterBlocks(), "dimensions", dimensions));
        BraritecRpgMod.LOGGER.warn("Worldborder oficial aplicado: -{} a +{} en X/Z",
                limits.worldRadiusBlocks(), limits.worldRadiusBlocks());
    }

    /**
     * Files.isRegularFile follows links, so the symlink test is made separately. A secret outside
     * the 32 to 4096 byte range, or any read failure, stops startup with IllegalStateException.
     */
    private static byte[] loadTransferSecret() {
        try {
            if (Files.isSymbolicLink(config.transferSecretFile())
                    || !Files.isRegularFile(config.transferSecretFile())) {
                throw new IllegalStateException(
                        "The official transfer secret must be a regular non-symlink file");
            }
            long size = Files.size(config.transferSecretFile());
            if (size < 32L || size > 4096L) {
                throw new IllegalStateException(
                        "The official transfer secret must contain between 32 and 4096 bytes");
            }
            return Files.readAllBytes(config.transferSecretFile());
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to read the official transfer secret", exception);
        }
    }

    /**
     * Repeat calls do nothing while the player is already routing. The queue slot is released and
     * the session is revoked before the transfer, so the player immediately fails isAuthorized and
     * another waiting player can be promoted.
     */
    private static void routeToQuarantine(ServerPlayer player, String reason) {
        if (!ROUTING.add(player.getUUID())) return;
        MinecraftServer server = player.level().getServer();
        releaseAdmission(player.getUUID(), server);
        PENDING.remove(player.getUUID());
        SESSIONS.forget(player.getUUID());
        REQUEST_BURSTS.forget(player.getUUID());
        QUEUED_PLAYER_STATES.remove(player.getUUID());
        OfficialAdmissionStaging.begin(player);
        player.setDeltaMovement(Vec3.ZERO);
        // The player has 100 ticks to leave before `expireQuarantineRoutes` disconnects them.
        ROUTING_DEADLINES.put(player.getUUID(), server.getTickCount() + 100L);
        boolean bedrock = BEDROCK.contains(player.getUUID());
        // Java players receive a fresh transfer ticket, sent before the transfer packet; Bedrock
        // players get no ticket and are sent to the separate Bedrock quarantine port.
        if (!bedrock) {
            String ticket = transferTickets.issue(player.getUUID(), Instant.now());
            ServerPlayNetworking.send(player, new OfficialTransferTicketPayload(ticket));
        }
        int publicPort = bedrock ? config.bedrockQuarantinePort() : config.quarantinePort();
        player.connection.send(new ClientboundTransferPacket(
                config.quarantineHost(), publicPort));
        audit.append("quarantine_transfer", Map.of(
                "player", player.getUUID(), "reason", reason,
                "host", config.quarantineHost(), "port", publicPort,
                "platform", bedrock ? "BEDROCK" : "JAVA"));
    }

    /**
     * The nonce a player must echo and the absolute tick after which their challenge times out.
     */
    private record Pending(String nonce, long deadlineTick) {}

    /**
     * Kept apart from PendingPlayerState although the fields match, so the queue and challenge
     * phases keep and clear their snapshots independently.
     */
    private record QueuedPlayerState(GameType gameType, boolean invulnerable,
                                     double x, double y, double z, float yaw, float pitch) {}

    private record PendingPlayerState(GameType gameType, boolean invulnerable,
                                      double x, double y, double z, float yaw, float pitch) {}
}
