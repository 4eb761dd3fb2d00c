/*
 * Carries the server's attestation nonce to the client as the braritec_rpg:official_challenge
 * custom packet. CODEC writes the nonce as a UTF-8 string of at most 64 characters and decodes it
 * back through the record constructor. type returns the shared TYPE so the payload registry can
 * route it.
 */
package dev.braritec.rpg.official;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OfficialChallengePayload(String nonce) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OfficialChallengePayload> TYPE =
        new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "official_challenge")
        );
    public static final StreamCodec<RegistryFriendlyByteBuf, OfficialChallengePayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64),
            OfficialChallengePayload::nonce,
            OfficialChallengePayload::new
        );

    @Override
    public CustomPacketPayload.Type<OfficialChallengePayload> type() {
        return TYPE;
    }
}
