/*
 * Holds the function that turns a quality request into a clientbound packet. By default it wraps
 * the payload in a vanilla custom-payload packet, and install replaces it for all later calls.
 * install rejects a null function, and request rejects a null packet from it.
 */
package dev.braritec.rpg.resourcepack;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

/** Server-side transport seam; a loader may install its own request encoder. */
public final class PackQualityTransport {
    private static Function<PackQualityRequest, Packet<?>> encoder = ClientboundCustomPayloadPacket::new;

    private PackQualityTransport() {
    }

    public static void install(Function<PackQualityRequest, Packet<?>> loaderEncoder) {
        encoder = java.util.Objects.requireNonNull(loaderEncoder);
    }

    public static Packet<?> request(PackQualityRequest request) {
        return java.util.Objects.requireNonNull(encoder.apply(request));
    }
}
