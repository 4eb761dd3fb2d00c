/*
 * Replies whether a received registry map was accepted, with a text detail, encoded by hand as a
 * boolean followed by a string capped at 256 characters; decoding goes through the compact
 * constructor.
 */
package dev.braritec.rpg.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record CrossLoaderRegistryAckPayload(
        boolean accepted,
        String detail
) implements CustomPacketPayload {
    public static final Type<CrossLoaderRegistryAckPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "registry_map_ack_v1")
    );
    public static final StreamCodec<FriendlyByteBuf, CrossLoaderRegistryAckPayload> CODEC = StreamCodec.of(
            (buffer, value) -> {
                buffer.writeBoolean(value.accepted);
                // The constructor already limits detail to 256 characters, so any built value fits
                // this cap, and the reader applies the same limit to incoming strings.
                buffer.writeUtf(value.detail, 256);
            },
            buffer -> new CrossLoaderRegistryAckPayload(buffer.readBoolean(), buffer.readUtf(256))
    );

    public CrossLoaderRegistryAckPayload {
        if (detail == null || detail.length() > 256)
            throw new IllegalArgumentException("Invalid registry acknowledgment");
    }

    @Override
    public Type<CrossLoaderRegistryAckPayload> type() {
        return TYPE;
    }
}
