/*
 * Handles voluntary feedback, bug and balance submissions sent by clients to the official server.
 * initialize registers the request and response payloads and a receiver that runs submit and
 * answers the same player with its result. submit checks strict official mode, authorization,
 * playtime eligibility, message and balance validity, then the per-player rate limit, and finally
 * hands the message to OfficialSecurityService for storage.
 */
package dev.braritec.rpg.feedback;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.network.PlayerRequestRateLimiter;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

public final class OfficialFeedbackService {
    static final int SUBMISSION_INTERVAL_TICKS = 6_000; // five minutes
    /**
     * Keyed by player UUID and measured in game ticks of the player's level; cleared when the
     * server stops.
     */
    private static final PlayerRequestRateLimiter RATE_LIMITER =
            new PlayerRequestRateLimiter(SUBMISSION_INTERVAL_TICKS);
    private static boolean initialized;

    private OfficialFeedbackService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        PayloadTypeRegistry.serverboundPlay().register(
                PlayerSubmissionPayload.TYPE, PlayerSubmissionPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                PlayerSubmissionResponsePayload.TYPE, PlayerSubmissionResponsePayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(PlayerSubmissionPayload.TYPE, (payload, context) ->
                respond(context.player(), submit(
                        context.player(),
                        payload.kind(),
                        payload.message(),
                        payload.includeActivityContext(),
                        payload.balance())));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RATE_LIMITER.clear());
        BraritecRpgMod.LOGGER.info("Feedback y reportes voluntarios del servidor oficial registrados.");
    }

    public static PlayerSubmissionResult submit(
            ServerPlayer player,
            PlayerSubmissionKind kind,
            String rawMessage,
            boolean includeActivityContext,
            BalanceFeedbackAnswers balance) {
        // Outside strict official mode every submission is refused before the player is examined.
        if (!OfficialSecurityService.isStrictEnabled()) {
            return PlayerSubmissionResult.OFFICIAL_ONLY;
        }
        if (!OfficialSecurityService.isAuthorized(player)) {
            return PlayerSubmissionResult.UNAUTHORIZED;
        }
        // Eligibility comes before validation, so an ineligible player gets NOT_ELIGIBLE even for
        // an empty message; bug reports skip this step.
        if (FeedbackEligibilityRules.requiresExperiencedPlayer(kind)
                && !FeedbackEligibilityService.isEligible(player)) {
            return PlayerSubmissionResult.NOT_ELIGIBLE;
        }
        String message = OfficialFeedbackPolicy.normalize(rawMessage);
        PlayerSubmissionResult validation =
                OfficialFeedbackPolicy.validate(kind, message, balance);
        if (validation != PlayerSubmissionResult.ACCEPTED) {
            return validation;
        }
        // The limiter is consulted only after every other check passes, so rejected submissions
        // never reach it.
        if (!RATE_LIMITER.tryAcquire(player.getUUID(), player.level().getGameTime())) {
            return PlayerSubmissionResult.RATE_LIMITED;
        }
        try {
            OfficialSecurityService.recordPlayerSubmission(
                    player, kind, message, includeActivityContext, balance);
            return PlayerSubmissionResult.ACCEPTED;
        } catch (RuntimeException storageFailure) {
            BraritecRpgMod.LOGGER.error("No se pudo conservar un mensaje voluntario del jugador", storageFailure);
            return PlayerSubmissionResult.STORAGE_ERROR;
        }
    }

    private static void respond(ServerPlayer player, PlayerSubmissionResult result) {
        ServerPlayNetworking.send(player, new PlayerSubmissionResponsePayload(result));
    }
}
