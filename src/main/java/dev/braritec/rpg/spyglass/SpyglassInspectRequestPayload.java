/*
 * Carries one non-negative sequence number from client to server to ask for a single inspection
 * sample. The server echoes the number back in its response, so the client cache can drop answers
 * older than the newest one it has seen.
 */
package dev.braritec.rpg.spyglass;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client request for one authoritative spyglass inspection sample.
 *
 * @param sequence monotonically increasing client request sequence.
 */
public record SpyglassInspectRequestPayload(int sequence) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SpyglassInspectRequestPayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("braritec_rpg", "spyglass_inspect_request"));

    /**
     * The sequence travels as a VarInt. The codec builds the record through its canonical
     * constructor, so a negative value read from the wire throws just as a locally built one
     * would.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpyglassInspectRequestPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpyglassInspectRequestPayload::sequence,
            SpyglassInspectRequestPayload::new
        );

    public SpyglassInspectRequestPayload {
        if (sequence < 0) {
            throw new IllegalArgumentException("Spyglass request sequence cannot be negative");
        }
    }

    @Override
    public CustomPacketPayload.Type<SpyglassInspectRequestPayload> type() {
        return TYPE;
    }
}
