/*
 * Carries one forwarded voice frame to clients, with the speaker's UUID, entity id, sequence and
 * position. The codec writes and reads the fields in the same order and caps the incoming byte
 * array at 512 bytes. Every decoded packet goes through the compact constructor, so malformed
 * metadata makes decoding fail with an exception.
 */
package dev.braritec.rpg.voice;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server-routed voice frame carrying the speaker's identity and position. */
public record VoiceFrameClientboundPayload(UUID speakerId, int speakerEntityId, int sequence,
        float x, float y, float z, byte[] encodedFrame) implements CustomPacketPayload {
    public static final Type<VoiceFrameClientboundPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "voice_frame_down"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VoiceFrameClientboundPayload> CODEC =
            StreamCodec.of((buffer, value) -> {
                buffer.writeUUID(value.speakerId);
                buffer.writeVarInt(value.speakerEntityId);
                buffer.writeVarInt(value.sequence);
                buffer.writeFloat(value.x);
                buffer.writeFloat(value.y);
                buffer.writeFloat(value.z);
                buffer.writeByteArray(value.encodedFrame);
            }, buffer -> new VoiceFrameClientboundPayload(buffer.readUUID(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                    buffer.readByteArray(512)));

    public VoiceFrameClientboundPayload {
        Objects.requireNonNull(speakerId, "speakerId");
        // Var-ints can decode to negative values, so the entity id and sequence are range-checked
        // here, and NaN or infinite coordinates are refused.
        if (speakerEntityId < 0 || sequence < 0
                || !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            throw new IllegalArgumentException("Invalid routed voice frame metadata");
        }
        encodedFrame = VoiceFrameCodec.validatedCopy(encodedFrame);
    }

    /**
     * Returns a fresh clone on every call, so callers cannot change the bytes this record holds.
     */
    public byte[] encodedFrame() {
        return encodedFrame.clone();
    }

    @Override
    public Type<VoiceFrameClientboundPayload> type() {
        return TYPE;
    }
}
