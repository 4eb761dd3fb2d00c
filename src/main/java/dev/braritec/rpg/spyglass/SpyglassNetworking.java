/*
 * Registers the spyglass payload types and the server receiver that turns each request into a
 * response. A request must pass authorization, then the per-player rate limiter, then a check that
 * the client can receive the response type. Only then is the player's view traced for an entity,
 * and for a structure only when no entity was found, which matches the response's one-of rule.
 * Disconnects and server stop clear the limiter's state.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.Optional;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

/**
 * Server-authoritative request handling for spyglass entity inspection.
 */
public final class SpyglassNetworking {
    /** Minimum number of game ticks between accepted inspection requests per player. */
    public static final int REQUEST_INTERVAL_TICKS = 4;
    private static final SpyglassInspectionRateLimiter RATE_LIMITER =
        new SpyglassInspectionRateLimiter(REQUEST_INTERVAL_TICKS);
    private static boolean initialized;
    private SpyglassNetworking() {}

    /**
     * The static flag makes repeated calls no-ops, so payload types and listeners are registered
     * only once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        PayloadTypeRegistry.serverboundPlay().register(SpyglassInspectRequestPayload.TYPE, SpyglassInspectRequestPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SpyglassInspectResponsePayload.TYPE, SpyglassInspectResponsePayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(SpyglassInspectRequestPayload.TYPE, (payload, context) -> {
            if (!OfficialSecurityService.isAuthorized(context.player())) {
                return;
            }
            // Authorization comes first, so unauthorized players neither use up a rate-limit slot
            // nor get a rejection noted.
            if (!RATE_LIMITER.tryAcquire(context.player().getUUID(), context.player().level().getGameTime())) {
                // Requests arriving faster than the interval are recorded as rejected.
                OfficialSecurityService.noteRejectedRequest(context.player());
                return;
            }
            if (!ServerPlayNetworking.canSend(context.player(), SpyglassInspectResponsePayload.TYPE)) {
                return;
            }
            // By this point the rate-limit slot is already spent, even when canSend has stopped
            // the response.
            final Optional<SpyglassTargetSnapshot> target = SpyglassTargetService.inspect(context.player());
            ServerPlayNetworking.send(
                context.player(),
                new SpyglassInspectResponsePayload(
                    payload.sequence(),
                    target,
                    target.isPresent() ? Optional.empty() : SpyglassTargetService.inspectStructure(context.player())
                )
            );
        });
        // Dropping the entry on disconnect keeps the map limited to connected players and lets a
        // rejoining player send immediately.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            RATE_LIMITER.forget(handler.player.getUUID())
        );
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RATE_LIMITER.clear());

        BraritecRpgMod.LOGGER.info("Consulta autoritativa del catalejo registrada.");
    }
}
