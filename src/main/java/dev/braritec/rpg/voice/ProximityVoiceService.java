/*
 * Registers the voice payload types and a receiver that rebroadcasts each accepted client frame to
 * nearby players, stamped with the speaker's server-side identity and position. Every incoming
 * frame passes the eligibility and rate checks in route before a single outgoing payload is built
 * and sent to each chosen listener. Disconnect and server-stop hooks drop rate-limiter state so it
 * never outlives a player's connection or a server run.
 */
package dev.braritec.rpg.voice;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.Comparator;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Minecraft-server side of proximity voice. It forwards only; it never decodes, mixes, or logs audio. */
public final class ProximityVoiceService {
    private static final VoiceRateLimiter RATE_LIMITER = new VoiceRateLimiter();
    /**
     * Read and set only inside the synchronized initialize, so repeated calls never register
     * handlers twice.
     */
    private static boolean initialized;

    private ProximityVoiceService() {
    }

    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;

        PayloadTypeRegistry.serverboundPlay().register(
                VoiceFrameServerboundPayload.TYPE, VoiceFrameServerboundPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(
                VoiceFrameClientboundPayload.TYPE, VoiceFrameClientboundPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(
                VoiceFrameServerboundPayload.TYPE, (payload, context) -> route(context.player(), payload));
        // A player who rejoins starts with a fresh window and sequence history.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                RATE_LIMITER.forget(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(ignored -> RATE_LIMITER.clear());

        BraritecRpgMod.LOGGER.info(
                "Voz de proximidad registrada: PTT, ADPCM, 48 bloques y cero persistencia.");
    }

    private static void route(ServerPlayer speaker, VoiceFrameServerboundPayload payload) {
        // Frames from dead, spectating or unauthorised speakers are dropped before they reach the
        // rate limiter, so they record no sequence.
        if (!speaker.isAlive() || speaker.isSpectator()
                || !OfficialSecurityService.isAuthorized(speaker)) return;
        // The speaker's level game time serves as the limiter's clock; a rejected frame is simply
        // not forwarded.
        if (!RATE_LIMITER.accept(speaker.getUUID(), speaker.level().getGameTime(), payload.sequence(),
                payload.encodedFrame().length)) return;

        // Identity and position come from the server's own view of the speaker, never from the
        // client; y is eye height rather than foot height. With more than 32 eligible listeners,
        // sorting before the limit sends the frame only to the closest 32.
        VoiceFrameClientboundPayload routed = new VoiceFrameClientboundPayload(
                speaker.getUUID(), speaker.getId(), payload.sequence(),
                (float) speaker.getX(), (float) speaker.getEyeY(), (float) speaker.getZ(),
                payload.encodedFrame());

        // Forward to the nearest authorized listeners in range, capped per frame.
        speaker.level().players().stream()
                .filter(listener -> listener != speaker && listener.isAlive() && !listener.isSpectator())
                .filter(OfficialSecurityService::isAuthorized)
                .filter(listener -> listener.distanceToSqr(speaker) <= ProximityVoicePolicy.MAX_DISTANCE_SQUARED)
                .filter(listener -> ServerPlayNetworking.canSend(listener, VoiceFrameClientboundPayload.TYPE))
                .sorted(Comparator.comparingDouble(listener -> listener.distanceToSqr(speaker)))
                .limit(ProximityVoicePolicy.MAX_RECIPIENTS_PER_FRAME)
                .forEach(listener -> ServerPlayNetworking.send(listener, routed));
    }
}
