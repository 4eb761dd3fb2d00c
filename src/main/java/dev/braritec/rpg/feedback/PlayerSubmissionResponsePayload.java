/*
 * Payload that reports the outcome of a feedback submission as a single PlayerSubmissionResult,
 * with a null result refused at construction. The composite codec sends the enum's ordinal as a
 * VarInt and maps it back through byId, which wraps any out-of-range number into a valid constant
 * instead of failing.
 */
package dev.braritec.rpg.feedback;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PlayerSubmissionResponsePayload(PlayerSubmissionResult result) implements CustomPacketPayload {
    public static final Type<PlayerSubmissionResponsePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("braritec_rpg", "player_submission_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerSubmissionResponsePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.map(PlayerSubmissionResult::byId, PlayerSubmissionResult::ordinal), PlayerSubmissionResponsePayload::result,
            PlayerSubmissionResponsePayload::new
    );

    public PlayerSubmissionResponsePayload {
        if (result == null) {
            throw new IllegalArgumentException("Submission result is required");
        }
    }

    @Override
    public Type<PlayerSubmissionResponsePayload> type() {
        return TYPE;
    }
}
