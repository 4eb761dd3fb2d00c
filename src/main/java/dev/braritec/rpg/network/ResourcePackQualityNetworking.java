/*
 * Registers the texture-quality request and response payloads for the configuration phase and
 * routes each response to the connection's listener on the server thread. The cast needs the
 * configuration packet listener to implement PackQualityListener; otherwise it throws
 * ClassCastException.
 */
package dev.braritec.rpg.network;

import dev.braritec.rpg.resourcepack.PackQualityListener;
import dev.braritec.rpg.resourcepack.PackQualityRequest;
import dev.braritec.rpg.resourcepack.PackQualityResponse;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;

final class ResourcePackQualityNetworking {
    private ResourcePackQualityNetworking() {}

    static void initialize() {
        PayloadTypeRegistry.clientboundConfiguration().register(
                PackQualityRequest.TYPE, PackQualityRequest.CODEC);
        PayloadTypeRegistry.serverboundConfiguration().register(
                PackQualityResponse.TYPE, PackQualityResponse.CODEC);
        ServerConfigurationNetworking.registerGlobalReceiver(
                PackQualityResponse.TYPE, (payload, context) -> context.server().execute(
                        () -> ((PackQualityListener) context.packetListener())
                                .forest$selectTextureQuality(payload)));
    }
}
