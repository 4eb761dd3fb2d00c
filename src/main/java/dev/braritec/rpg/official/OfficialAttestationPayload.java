/*
 * Carries an attestation over the network as a single UTF-8 string of at most 2048 characters,
 * with the eight fields joined by '|'. encode flattens an already validated record. decode splits
 * the string back and passes the parts to the canonical constructor, so received text goes through
 * the same validation as an attestation built locally.
 */
package dev.braritec.rpg.official;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom payload carrying a client attestation as a pipe-separated string. */
public record OfficialAttestationPayload(String wire) implements CustomPacketPayload {
    public static final Type<OfficialAttestationPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "official_attestation"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OfficialAttestationPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(2_048), OfficialAttestationPayload::wire,
                    OfficialAttestationPayload::new);

    /**
     * The field order here must match the indices that decode reads.
     */
    public static OfficialAttestationPayload encode(OfficialAttestation attestation) {
        return new OfficialAttestationPayload(String.join("|", attestation.protocol(),
                attestation.nonce(), attestation.loader(), attestation.version(), attestation.buildSha256(),
                attestation.modInventorySha256(), attestation.resourcePackInventorySha256(),
                attestation.transferTicket()));
    }

    public OfficialAttestation decode() {
        // The -1 limit keeps trailing empty fields, so an empty transfer ticket still yields eight
        // parts; "a|b|c|d|e|f|g|" splits into eight with the last one empty.
        String[] fields = wire.split("\\|", -1);
        // Any other count, such as a ticket that contains a pipe, is rejected before the fields
        // themselves are checked.
        if (fields.length != 8) {
            throw new IllegalArgumentException("Invalid official attestation field count");
        }
        return new OfficialAttestation(fields[0], fields[1], fields[2], fields[3], fields[4],
                fields[5], fields[6], fields[7]);
    }

    @Override public Type<OfficialAttestationPayload> type() { return TYPE; }
}
