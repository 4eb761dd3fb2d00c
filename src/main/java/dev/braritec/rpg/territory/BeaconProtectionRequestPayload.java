/*
 * Carries one client request about a beacon: its position, the action to perform, and a free-form
 * value of up to 64 characters. The handler reads that value as a code, a UUID or an entity id,
 * depending on the action. The codec and the compact constructor enforce the same 64-character
 * bound, and decoding goes through the constructor.
 */
package dev.braritec.rpg.territory;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record BeaconProtectionRequestPayload(
        BlockPos beaconPos,
        BeaconProtectionAction action,
        String value
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BeaconProtectionRequestPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    Identifier.fromNamespaceAndPath(
                            "braritec_rpg",
                            "beacon_protection_request"
                    )
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, BeaconProtectionRequestPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    BeaconProtectionRequestPayload::beaconPos,
                    ByteBufCodecs.VAR_INT.map(
                            BeaconProtectionAction::byId,
                            Enum::ordinal
                    ),
                    BeaconProtectionRequestPayload::action,
                    ByteBufCodecs.stringUtf8(64),
                    BeaconProtectionRequestPayload::value,
                    BeaconProtectionRequestPayload::new
            );

    public BeaconProtectionRequestPayload {
        if (beaconPos == null || action == null
                || value == null || value.length() > 64) {
            throw new IllegalArgumentException("Invalid beacon protection request");
        }
        // Stores an immutable position, so later changes to a mutable BlockPos cannot alter the
        // request.
        beaconPos = beaconPos.immutable();
    }

    @Override
    public CustomPacketPayload.Type<BeaconProtectionRequestPayload> type() {
        return TYPE;
    }

    /**
     * The value is kept out of the string output because it can carry a code.
     */
    @Override
    public String toString() {
        return "Forest beacon request " + action + " [value redacted]";
    }
}
