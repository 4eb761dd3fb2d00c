/*
 * Carries a quarantine transfer ticket from the primary realm to a Java client as the
 * braritec_rpg:official_transfer_ticket custom packet, sent just before the transfer packet. The
 * client keeps the ticket and echoes it in its next attestation. CODEC writes the ticket as a UTF-8
 * string of at most 1024 characters, the same bound OfficialAttestation puts on the echoed field,
 * and decodes it back through the record constructor.
 */
package dev.braritec.rpg.official;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OfficialTransferTicketPayload(String ticket) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OfficialTransferTicketPayload> TYPE =
        new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "official_transfer_ticket")
        );
    public static final StreamCodec<RegistryFriendlyByteBuf, OfficialTransferTicketPayload> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.stringUtf8(1024),
            OfficialTransferTicketPayload::ticket,
            OfficialTransferTicketPayload::new
        );

    /**
     * A pipe would split the attestation field that carries the ticket, so it is refused here as
     * it is there.
     */
    public OfficialTransferTicketPayload {
        if (ticket == null || ticket.length() > 1024 || ticket.indexOf('|') >= 0) {
            throw new IllegalArgumentException("Invalid transfer ticket");
        }
    }

    @Override
    public CustomPacketPayload.Type<OfficialTransferTicketPayload> type() {
        return TYPE;
    }
}
