/*
 * Holds the client's reply: the catalog digest it checked and the resolution it chose. The codec
 * writes the digest and then the resolution as a VarInt, and reads them back in that order. The
 * compact constructor also runs on decode, so a digest that is not 64 lowercase hex characters
 * throws during decoding. A resolution outside ExternalPackCatalog.RESOLUTIONS throws as well.
 */
package dev.braritec.rpg.resourcepack;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PackQualityResponse(String catalogSha256, int resolution) implements CustomPacketPayload {
    public static final Type<PackQualityResponse> TYPE = new Type<>(Identifier.fromNamespaceAndPath("braritec_rpg",
            "pack_quality_response_v1"));
    public static final StreamCodec<FriendlyByteBuf, PackQualityResponse> CODEC = StreamCodec.of((buffer, payload) -> {
        buffer.writeUtf(payload.catalogSha256, 64);
        buffer.writeVarInt(payload.resolution);
    }, buffer -> new PackQualityResponse(buffer.readUtf(64), buffer.readVarInt()));

    public PackQualityResponse {
        if (catalogSha256 == null || !catalogSha256.matches("[a-f0-9]{64}")
                || !ExternalPackCatalog.RESOLUTIONS.contains(resolution))
            throw new IllegalArgumentException("Invalid official texture quality");
    }

    @Override
    public Type<PackQualityResponse> type() {
        return TYPE;
    }
}
