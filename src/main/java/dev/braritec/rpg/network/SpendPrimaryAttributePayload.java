/*
 * Carries the id of the primary attribute a client wants to spend a point on. The receiver in
 * RpgNetworking resolves the id, purchases the point, and ignores ids that match no attribute.
 */
package dev.braritec.rpg.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Solicita gastar un punto disponible en un atributo. */
public record SpendPrimaryAttributePayload(String attributeId) implements CustomPacketPayload {
    /**
     * The namespace and path must match on client and server for this payload to be routed to its
     * receiver.
     */
    public static final CustomPacketPayload.Type<SpendPrimaryAttributePayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "braritec_rpg", "spend_primary_attribute"));
    /**
     * The id is encoded as a UTF-8 string capped at 32 characters, and the codec rejects longer
     * strings.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpendPrimaryAttributePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(32),
                    SpendPrimaryAttributePayload::attributeId,
                    SpendPrimaryAttributePayload::new);

    @Override
    public Type<SpendPrimaryAttributePayload> type() { return TYPE; }
}
