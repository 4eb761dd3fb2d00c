/*
 * Carries the server's catalog digest to the client during configuration, so that the client can
 * reply with a texture resolution for that same catalog. The codec writes and reads the digest as
 * a string capped at 64 characters. Because the compact constructor also runs on decode, a payload
 * whose digest is not exactly 64 lowercase hex characters throws while it is being read.
 */
package dev.braritec.rpg.resourcepack;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PackQualityRequest(String catalogSha256) implements CustomPacketPayload {
    public static final Type<PackQualityRequest> TYPE = new Type<>(Identifier.fromNamespaceAndPath("braritec_rpg",
            "pack_quality_request_v1"));
    public static final StreamCodec<FriendlyByteBuf, PackQualityRequest> CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.catalogSha256, 64),
                    buffer -> new PackQualityRequest(buffer.readUtf(64)));

    public PackQualityRequest {
        if (catalogSha256 == null || !catalogSha256.matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid catalog digest");
    }

    @Override
    public Type<PackQualityRequest> type() {
        return TYPE;
    }

    /**
     * Answers from the embedded catalog. If the digests differ it throws instead of replying, so a
     * resolution is never agreed for two different catalogs.
     */
    public PackQualityResponse answer() {
        if (!catalogSha256.equals(ExternalPackCatalog.embedded().sha256()))
            throw new IllegalStateException("El servidor y el cliente requieren distintas versiones del pack oficial.");
        return new PackQualityResponse(catalogSha256, ExternalPackCatalog.preferredResolution());
    }
}
