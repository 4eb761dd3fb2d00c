/*
 * Network payload carrying a player's feedback submission: its kind, a free-text message of at
 * most 1200 UTF-8 characters, a flag for attaching activity context, and a block of balance-survey
 * answers. The hand-written codec writes the fields in a fixed order, and decode reads them back
 * in that same order, so a field added on one side must go at the same position on the other. The
 * compact constructor rejects a null kind, message or balance. The three-argument constructor
 * fills balance with BalanceFeedbackAnswers.NONE for submissions that carry no survey answers.
 */
package dev.braritec.rpg.feedback;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record PlayerSubmissionPayload(
        PlayerSubmissionKind kind,
        String message,
        boolean includeActivityContext,
        BalanceFeedbackAnswers balance
) implements CustomPacketPayload {
    public static final Type<PlayerSubmissionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("braritec_rpg", "player_submission"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerSubmissionPayload> CODEC = new StreamCodec<>() {
        @Override
        public PlayerSubmissionPayload decode(RegistryFriendlyByteBuf buf) {
            return new PlayerSubmissionPayload(
                    PlayerSubmissionKind.byId(ByteBufCodecs.VAR_INT.decode(buf)),
                    ByteBufCodecs.stringUtf8(1200).decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    new BalanceFeedbackAnswers(
                            BalanceFeedbackTopic.byId(ByteBufCodecs.VAR_INT.decode(buf)),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf)
                    )
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PlayerSubmissionPayload payload) {
            // Enums travel as ordinals, so reordering PlayerSubmissionKind or BalanceFeedbackTopic
            // constants changes what ids already written by another build mean.
            ByteBufCodecs.VAR_INT.encode(buf, payload.kind.ordinal());
            ByteBufCodecs.stringUtf8(1200).encode(buf, payload.message);
            ByteBufCodecs.BOOL.encode(buf, payload.includeActivityContext);
            ByteBufCodecs.VAR_INT.encode(buf, payload.balance.topic().ordinal());
            ByteBufCodecs.VAR_INT.encode(buf, payload.balance.difficulty());
            ByteBufCodecs.VAR_INT.encode(buf, payload.balance.fatigue());
            ByteBufCodecs.VAR_INT.encode(buf, payload.balance.rewards());
            ByteBufCodecs.VAR_INT.encode(buf, payload.balance.progressionPace());
            ByteBufCodecs.BOOL.encode(buf, payload.balance.exploitConcern());
        }
    };

    public PlayerSubmissionPayload {
        if (kind == null || message == null || balance == null) {
            throw new IllegalArgumentException("Submission fields are required");
        }
    }

    public PlayerSubmissionPayload(PlayerSubmissionKind kind, String message, boolean includeActivityContext) {
        this(kind, message, includeActivityContext, BalanceFeedbackAnswers.NONE);
    }

    @Override
    public Type<PlayerSubmissionPayload> type() {
        return TYPE;
    }
}
