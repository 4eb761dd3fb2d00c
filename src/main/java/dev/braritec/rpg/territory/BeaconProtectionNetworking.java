/*
 * Registers a serverbound request and a clientbound response for beacon protection, then handles
 * each request. The handler drops a request from a player who is not authorized, is rate limited,
 * cannot receive the reply, or is not at an open target. Otherwise it runs the action through
 * apply and sends back a fresh snapshot with a translation key for the outcome. apply sends
 * defender actions to TerritorialDefenderService and claim actions to BeaconClaimState. snapshot
 * builds the view for one player and also reconciles the stored claim area with the observed
 * pyramid. The rate limiter is the only shared mutable state; it is pruned when a player
 * disconnects and cleared when the server stops.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.network.PlayerRequestRateLimiter;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class BeaconProtectionNetworking {
    /**
     * Interval in game ticks that is handed to the rate limiter. At 20 ticks per second, 4 ticks
     * is a fifth of a second.
     */
    static final int REQUEST_INTERVAL_TICKS = 4;
    /**
     * Shared by all players and keyed by UUID. A player's entry is forgotten on disconnect and
     * everything is cleared on server stop, so no throttling state carries over into a new server
     * run.
     */
    private static final PlayerRequestRateLimiter RATE_LIMITER =
            new PlayerRequestRateLimiter(REQUEST_INTERVAL_TICKS);
    /**
     * Makes initialize run only once. The flag is not synchronized, so initialize must be called
     * from a single thread during mod setup.
     */
    private static boolean initialized;

    private BeaconProtectionNetworking() { }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        // The request type is registered before the receiver below is bound to it.
        PayloadTypeRegistry.serverboundPlay().register(
                BeaconProtectionRequestPayload.TYPE,
                BeaconProtectionRequestPayload.CODEC
        );

        // Registering the response type is what lets the canSend check and send work for it.
        PayloadTypeRegistry.clientboundPlay().register(
                BeaconProtectionResponsePayload.TYPE,
                BeaconProtectionResponsePayload.CODEC
        );

        ServerPlayNetworking.registerGlobalReceiver(
                BeaconProtectionRequestPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // An unauthorized player gets no reply and no rejection note; the packet is
                    // silently dropped.
                    if (!OfficialSecurityService.isAuthorized(player)) {
                        return;
                    }
                    // The limiter counts server game time, not wall-clock time. A throttled
                    // request is recorded against the player and gets no answer.
                    if (!RATE_LIMITER.tryAcquire(player.getUUID(), player.level().getGameTime())) {
                        OfficialSecurityService.noteRejectedRequest(player);
                        return;
                    }
                    // No action runs and no reply is sent if the client has not declared it can
                    // receive the response type, or if BeaconClaimService does not accept the
                    // position as an open target for this player.
                    if (!ServerPlayNetworking.canSend(player, BeaconProtectionResponsePayload.TYPE)
                            || !BeaconClaimService.isOpenTarget(player, payload.beaconPos())) {
                        return;
                    }
                    // QUERY changes nothing and reports an empty status key, so the client simply
                    // gets a refreshed snapshot. Every other action goes through apply first.
                    String status = payload.action() == BeaconProtectionAction.QUERY
                            ? ""
                            : apply(player, payload);
                    // The snapshot is built after apply, so it shows the state that the action
                    // left behind.
                    send(player, payload.beaconPos(), status);
                }
        );

        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> RATE_LIMITER.forget(handler.player.getUUID())
        );
        ServerLifecycleEvents.SERVER_STOPPED.register(
                server -> RATE_LIMITER.clear()
        );
        BraritecRpgMod.LOGGER.info(
                "Interfaz autoritativa de protección e integridad de faros Alpha 64 registrada."
        );
    }

    private static String apply(
            ServerPlayer player,
            BeaconProtectionRequestPayload payload
    ) {
        // Claim timestamps use wall-clock milliseconds, unlike the tick-based rate limiter.
        long now = System.currentTimeMillis();
        String dimension = BeaconClaimService.dimension(player.level());
        BeaconClaimState state = BeaconClaimState.get(player.level().getServer());
        BeaconClaimState.Result result;

        // The try also wraps the defender helpers and the DEAUTHORIZE branch. Integer.parseInt
        // throws NumberFormatException, a subclass of IllegalArgumentException, and
        // UUID.fromString throws IllegalArgumentException. A malformed value such as "abc"
        // therefore becomes the invalid status instead of escaping the handler.
        try {
            if (payload.action() == BeaconProtectionAction.REMOVE_DEFENDER_POST) {
                return removeDefenderPost(player, payload);
            }
            if (payload.action() == BeaconProtectionAction.CYCLE_DEFENDER_ORDER) {
                return cycleDefenderOrder(player, payload);
            }
            // SET_CODE reaches the state only when an active claim sits exactly on this beacon and
            // the beacon has a code-lock module. Otherwise the failure key is returned directly
            // and no milestone is recorded.
            if (payload.action() == BeaconProtectionAction.SET_CODE) {
                BeaconClaim claim = BeaconClaimService.activeClaim(
                        player.level(),
                        payload.beaconPos()
                );
                // The position check rejects a claim found for this position whose beacon sits
                // somewhere else.
                if (claim == null || !claim.beaconPos().equals(payload.beaconPos())) {
                    return "beacon_ui.braritec_rpg.status.not_found";
                }
                if (!CodeLockModuleService.hasBeaconModule(player.level(), claim)) {
                    return "beacon_ui.braritec_rpg.status.module_required";
                }
            }
            // The switch expression must cover every constant. QUERY and the two defender actions
            // never reach it; their IllegalStateException is not caught by the handler below.
            result = switch (payload.action()) {
                case QUERY -> throw new IllegalStateException("QUERY is not an action");
                case CLAIM -> claim(player, state, dimension, payload.beaconPos(), now);
                case MAINTAIN -> maintain(player, state, dimension, payload.beaconPos(), now);
                case SET_CODE -> state.setCode(
                        player.getUUID(), dimension, payload.beaconPos(), now, payload.value());
                case USE_CODE -> state.useCode(
                        player.getUUID(), dimension, payload.beaconPos(), now, payload.value());
                case DISABLE_CODE -> state.disableCode(
                        player.getUUID(), dimension, payload.beaconPos(), now);
                case DEAUTHORIZE -> state.deauthorize(
                        player.getUUID(), java.util.UUID.fromString(payload.value()),
                        dimension, payload.beaconPos(), now);
                case DEAUTHORIZE_ALL -> state.deauthorizeAll(
                        player.getUUID(), dimension, payload.beaconPos(), now);
                case REMOVE_DEFENDER_POST -> throw new IllegalStateException(
                        "handled before claim action switch");
                case CYCLE_DEFENDER_ORDER -> throw new IllegalStateException(
                        "handled before claim action switch");
            };
        } catch (IllegalArgumentException exception) {
            return "beacon_ui.braritec_rpg.status.invalid";
        }
        // Milestones fire only when the state reports success, so a rejected attempt never
        // advances help progress.
        if (result.succeeded()) {
            recordMilestone(player, payload.action());
        }
        return statusKey(payload.action(), result.status());
    }

    /**
     * Only the claim owner may change a defender's order. The value field carries the entity id as
     * decimal text, so "42" targets entity 42. This method records its own help milestone because
     * it bypasses recordMilestone.
     */
    private static String cycleDefenderOrder(ServerPlayer player, BeaconProtectionRequestPayload payload) {
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), payload.beaconPos());
        if (claim == null || !claim.beaconPos().equals(payload.beaconPos())) {
            return "beacon_ui.braritec_rpg.status.not_found";
        }
        if (!claim.ownerId().equals(player.getUUID())) {
            return "beacon_ui.braritec_rpg.status.owner_only";
        }
        int entityId = Integer.parseInt(payload.value());
        if (!TerritorialDefenderService.cycleOrder(player, claim, entityId)) {
            return "beacon_ui.braritec_rpg.status.defender_unavailable";
        }
        ProgressiveHelpService.onMilestone(player, HelpMilestone.COMPANION_ORDER_COMPLETED);
        return "beacon_ui.braritec_rpg.status.defender_order_changed";
    }

    private static void recordMilestone(
            ServerPlayer player,
            BeaconProtectionAction action
    ) {
        // USE_CODE records two milestones, because a correct code also makes the player authorized
        // on the claim.
        switch (action) {
            case CLAIM -> ProgressiveHelpService.onMilestone(
                    player, HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED);
            case MAINTAIN, DEAUTHORIZE, DEAUTHORIZE_ALL -> ProgressiveHelpService.onMilestone(
                    player, HelpMilestone.CLAIM_INTERACTION);
            case SET_CODE, DISABLE_CODE -> ProgressiveHelpService.onMilestone(
                    player, HelpMilestone.CODE_LOCK_CONFIGURED);
            case USE_CODE -> {
                ProgressiveHelpService.onMilestone(
                        player, HelpMilestone.CODE_LOCK_INTERACTION);
                ProgressiveHelpService.onMilestone(
                        player, HelpMilestone.CLAIM_CREATED_OR_AUTHORIZED);
            }
            // QUERY and the two defender actions add nothing here.
            default -> {
            }
        }
    }

    /**
     * Uses the same not-found and owner-only checks as cycleDefenderOrder. The removal itself is
     * done by TerritorialDefenderService, and no help milestone is recorded.
     */
    private static String removeDefenderPost(ServerPlayer player, BeaconProtectionRequestPayload payload) {
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), payload.beaconPos());
        if (claim == null || !claim.beaconPos().equals(payload.beaconPos())) {
            return "beacon_ui.braritec_rpg.status.not_found";
        }
        if (!claim.ownerId().equals(player.getUUID())) {
            return "beacon_ui.braritec_rpg.status.owner_only";
        }
        int entityId = Integer.parseInt(payload.value());
        return TerritorialDefenderService.removePost(player, claim, entityId)
                ? "beacon_ui.braritec_rpg.status.defender_post_removed"
                : "beacon_ui.braritec_rpg.status.defender_unavailable";
    }

    private static BeaconClaimState.Result claim(
            ServerPlayer player,
            BeaconClaimState state,
            String dimension,
            BlockPos pos,
            long now
    ) {
        // The duration comes from the main-hand item. Zero means the item cannot pay for
        // protection, and the request is rejected before any world checks.
        ItemStack held = player.getMainHandItem();
        long duration = BeaconClaimService.durationFor(held);
        if (duration == 0L) {
            return BeaconClaimState.Result.failure(
                    BeaconClaimState.Status.INVALID_DURATION
            );
        }
        // The beacon must be valid and its pyramid observed before an item
        // is consumed.
        if (!BeaconClaimService.validBeacon(player.level(), pos)) {
            return BeaconClaimState.Result.failure(
                    BeaconClaimState.Status.UNOBSERVED
            );
        }
        // observedArea returns an optional int. Empty means the pyramid could not be measured, and
        // that is reported the same way as an invalid beacon.
        var observed = BeaconPyramidGeometry.observedArea(player.level(), pos);
        if (observed.isEmpty()) {
            return BeaconClaimState.Result.failure(
                    BeaconClaimState.Status.UNOBSERVED
            );
        }
        // The measured area size is stored with the new claim. create decides whether the claim is
        // accepted.
        BeaconClaimState.Result result = state.create(
                dimension, pos, player.getUUID(), now, duration,
                observed.getAsInt()
        );
        // Exactly one item is consumed, and only after the state accepts the claim. Creative
        // players keep the item, and a failed claim costs nothing.
        if (result.succeeded() && !player.isCreative()) {
            held.shrink(1);
        }
        return result;
    }

    /**
     * Extends an existing claim. It measures the pyramid before validating the beacon, which is
     * the reverse of claim, but both failures give UNOBSERVED.
     */
    private static BeaconClaimState.Result maintain(
            ServerPlayer player,
            BeaconClaimState state,
            String dimension,
            BlockPos pos,
            long now
    ) {
        ItemStack held = player.getMainHandItem();
        long duration = BeaconClaimService.durationFor(held);
        if (duration == 0L) {
            return BeaconClaimState.Result.failure(
                    BeaconClaimState.Status.INVALID_DURATION
            );
        }
        var observed = BeaconPyramidGeometry.observedArea(player.level(), pos);
        if (observed.isEmpty()) {
            return BeaconClaimState.Result.failure(
                    BeaconClaimState.Status.UNOBSERVED
            );
        }
        if (!BeaconClaimService.validBeacon(player.level(), pos)) {
            return BeaconClaimState.Result.failure(
                    BeaconClaimState.Status.UNOBSERVED
            );
        }
        // Reconcile the claim with the observed area before extending time.
        state.reconcileArea(dimension, pos, now, observed.getAsInt());
        // The result of reconcileArea is not checked; renew alone decides success. The item is
        // consumed on the same terms as in claim.
        BeaconClaimState.Result renewed = state.renew(
                player.getUUID(), dimension, pos, now, duration
        );
        if (renewed.succeeded() && !player.isCreative()) {
            held.shrink(1);
        }
        return renewed;
    }

    /**
     * A success maps to a key specific to the action. Every other status goes to failureKey, so a
     * given failure reads the same whichever action caused it.
     */
    private static String statusKey(
            BeaconProtectionAction action,
            BeaconClaimState.Status status
    ) {
        if (status == BeaconClaimState.Status.SUCCESS) {
            return switch (action) {
                case QUERY -> "";
                case CLAIM -> "beacon_ui.braritec_rpg.status.claimed";
                case MAINTAIN -> "beacon_ui.braritec_rpg.status.maintained";
                case SET_CODE -> "beacon_ui.braritec_rpg.status.code_set";
                case USE_CODE -> "beacon_ui.braritec_rpg.status.authorized";
                case DISABLE_CODE -> "beacon_ui.braritec_rpg.status.code_disabled";
                case DEAUTHORIZE -> "beacon_ui.braritec_rpg.status.deauthorized";
                case DEAUTHORIZE_ALL -> "beacon_ui.braritec_rpg.status.deauthorized_all";
                case REMOVE_DEFENDER_POST -> "beacon_ui.braritec_rpg.status.defender_post_removed";
                case CYCLE_DEFENDER_ORDER -> "beacon_ui.braritec_rpg.status.defender_order_changed";
            };
        }
        return failureKey(status);
    }

    /**
     * Translation keys for failure statuses. Any status not listed, SUCCESS included, falls to the
     * generic failed key.
     */
    static String failureKey(BeaconClaimState.Status status) {
        return switch (status) {
            case INVALID_CODE_FORMAT ->
                    "beacon_ui.braritec_rpg.status.code_format";
            case CODE_INCORRECT ->
                    "beacon_ui.braritec_rpg.status.code_incorrect";
            case CODE_BLOCKED ->
                    "beacon_ui.braritec_rpg.status.code_blocked";
            case CODE_ATTEMPT_LIMIT ->
                    "beacon_ui.braritec_rpg.status.code_attempt_limit";
            case NOT_OWNER ->
                    "beacon_ui.braritec_rpg.status.owner_only";
            case CODE_DISABLED ->
                    "beacon_ui.braritec_rpg.status.code_not_active";
            case ALREADY_AUTHORIZED ->
                    "beacon_ui.braritec_rpg.status.already_authorized";
            case AUTHORIZATION_LIMIT ->
                    "beacon_ui.braritec_rpg.status.authorization_limit";
            case INVALID_DURATION ->
                    "beacon_ui.braritec_rpg.status.invalid_maintenance";
            case MAX_PREPAID ->
                    "beacon_ui.braritec_rpg.status.max_prepaid";
            case PVE_RESIDENT ->
                    "beacon_ui.braritec_rpg.status.pve_resident";
            case INVALID_AREA ->
                    "beacon_ui.braritec_rpg.status.invalid_area";
            case UNOBSERVED ->
                    "beacon_ui.braritec_rpg.status.unobserved";
            case OVERLAP ->
                    "beacon_ui.braritec_rpg.status.overlap";
            case OWNER_IMPLICIT ->
                    "beacon_ui.braritec_rpg.status.owner_implicit";
            case NOT_AUTHORIZED ->
                    "beacon_ui.braritec_rpg.status.not_authorized";
            case NOT_FOUND ->
                    "beacon_ui.braritec_rpg.status.not_found";
            default -> "beacon_ui.braritec_rpg.status.failed";
        };
    }

    /**
     * Every caller has already checked canSend for this player.
     */
    private static void send(
            ServerPlayer player,
            BlockPos pos,
            String status
    ) {
        ServerPlayNetworking.send(
                player,
                new BeaconProtectionResponsePayload(snapshot(player, pos), status)
        );
    }

    /**
     * Returns an inactive snapshot, still carrying the detected area, when no claim has its beacon
     * exactly here. Viewing a claimed beacon while its pyramid is observed also rewrites the
     * stored area.
     */
    static BeaconProtectionSnapshot snapshot(
            ServerPlayer player,
            BlockPos pos
    ) {
        long now = System.currentTimeMillis();
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), pos);
        var detectedArea = BeaconPyramidGeometry.observedArea(player.level(), pos);
        if (claim == null || !claim.beaconPos().equals(pos)) {
            return BeaconProtectionSnapshot.inactive(pos, detectedArea);
        }
        if (detectedArea.isPresent()) {
            // Reconcile the stored claim with the currently observed pyramid area.
            BeaconClaimState.Result reconciled = BeaconClaimState.get(
                    player.level().getServer()
            ).reconcileArea(
                    BeaconClaimService.dimension(player.level()), pos, now,
                    detectedArea.getAsInt()
            );
            // If reconciliation fails, the loaded claim is kept and the snapshot shows the stored
            // area.
            if (reconciled.succeeded()) {
                claim = reconciled.claim();
            }
        }

        boolean owner = claim.ownerId().equals(player.getUUID());
        BeaconCodeAttempt attempt =
                claim.codeAttempts().get(player.getUUID());
        // A record that is blocked at this moment reports zero attempts left and exposes its
        // unblock time. Otherwise the count is 3 minus the failures, so one failure leaves 2 and
        // no record leaves 3.
        boolean blocked = attempt != null && attempt.blockedAt(now);
        int remaining = blocked
                ? 0
                : attempt != null && attempt.failedAttempts() < 3
                        ? 3 - attempt.failedAttempts()
                        : 3;

        // Only the owner sees the authorized players, each as "uuid|label". The list is sorted by
        // UUID text so its order stays stable between refreshes.
        List<String> authorized = owner
                ? claim.authorizedIds().stream()
                        .sorted(Comparator.comparing(java.util.UUID::toString))
                        .map(id -> id + "|"
                                + BeaconClaimService.authorizedLabel(player, id))
                        .toList()
                : List.of();
        // Every viewer gets the siege session summary. Integrity and the defender roster are
        // owner-only: other players get hidden integrity and an empty roster, whose summary is
        // computed from that empty list.
        SiegeSessionSummary session = SiegeSessionState.get(player.level().getServer())
                .summary(claim.claimId(), now);
        BeaconIntegritySummary integrity = owner
                ? integrity(player, claim, now)
                : BeaconIntegritySummary.hidden();
        BeaconSiegeOverview siege = new BeaconSiegeOverview(session, integrity);
        List<TerritorialDefenderView> defenderRoster = owner
                ? TerritorialDefenderService.roster(player.level(), claim)
                : List.of();
        TerritorialDefenderRoster defenders = new TerritorialDefenderRoster(
                TerritorialDefenderService.summary(defenderRoster), defenderRoster);
        // Arguments must follow the snapshot record's component order. The final flag tells the
        // client whether the pyramid was observed during this snapshot.
        return new BeaconProtectionSnapshot(
                pos, true, owner,
                claim.isAuthorized(player.getUUID()), claim.hasCode(),
                claim.areaSize(), claim.expiresAtMillis(), remaining,
                blocked ? attempt.blockedUntilMillis() : 0L, authorized,
                siege, defenders, detectedArea.isPresent()
        );
    }

    /**
     * Damage is looked up by dimension, beacon position and block id. Zero accumulated half units
     * reports intact; any other value reports damage together with its repair time.
     */
    private static BeaconIntegritySummary integrity(ServerPlayer player, BeaconClaim claim, long now) {
        SiegeDamageState.DamageView damage = SiegeDamageState.get(player.level().getServer())
                .view(BeaconClaimService.dimension(player.level()), claim.beaconPos(),
                        "minecraft:beacon", now);
        return damage.accumulatedHalfUnits() == 0
                ? BeaconIntegritySummary.intact()
                : new BeaconIntegritySummary(true, damage.accumulatedHalfUnits(),
                        damage.repairsAtMillis());
    }
}
