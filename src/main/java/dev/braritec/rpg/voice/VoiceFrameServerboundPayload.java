/*
 * Holds only a sequence number and an encoded frame, written as a var-int followed by a byte array
 * that is capped at 512 bytes when read.
 */
package dev.braritec.rpg.voice;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client-produced encoded frame. Identity, position, and destinations are assigned by the server. */
public record VoiceFrameServerboundPayload(int sequence, byte[] encodedFrame)
        implements CustomPacketPayload {
    public static final Type<VoiceFrameServerboundPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "voice_frame_up"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceFrameServerboundPayload> CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeVarInt(value.sequence);
                buffer.writeByteArray(value.encodedFrame);
            }, buffer -> new VoiceFrameServerboundPayload(buffer.readVarInt(),
                    buffer.readByteArray(512)));

    public VoiceFrameServerboundPayload {
        // Decoding also passes through this check, so a negative var-int from a client fails the
        // packet before it reaches the rate limiter.
        if (sequence < 0) throw new IllegalArgumentException("Voice sequence cannot be negative");
        encodedFrame = VoiceFrameCodec.validatedCopy(encodedFrame);
    }

    public byte[] encodedFrame() {
        // Each call clones, so the two reads in route get independent copies and this record's
        // bytes stay unchanged.
        return encodedFrame.clone();
    }

    @Override
    public Type<VoiceFrameServerboundPayload> type() {
        return TYPE;
    }
}
