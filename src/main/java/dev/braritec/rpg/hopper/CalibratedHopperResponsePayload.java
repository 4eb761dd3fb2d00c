/*
 * Carries the server's reply to a filter request: the hopper position and its stored filter.
 */
package dev.braritec.rpg.hopper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Authoritative persisted filter state echoed to the requesting GUI. */
public record CalibratedHopperResponsePayload(BlockPos hopperPos, HopperFilterData filter)
        implements CustomPacketPayload {
    public static final Type<CalibratedHopperResponsePayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("braritec_rpg", "calibrated_hopper_response"));
    /**
     * Encodes the position followed by the filter; decoding rebuilds HopperFilterData, so its
     * five-slot check also applies to received data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CalibratedHopperResponsePayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    CalibratedHopperResponsePayload::hopperPos,
                    HopperFilterData.STREAM_CODEC,
                    CalibratedHopperResponsePayload::filter,
                    CalibratedHopperResponsePayload::new);

    public CalibratedHopperResponsePayload {
        // Both fields are required; a null throws before the record is built.
        if (hopperPos == null || filter == null) {
            throw new IllegalArgumentException("Invalid hopper response");
        }
        // As in the request, the immutable form keeps the position fixed.
        hopperPos = hopperPos.immutable();
    }

    @Override
    public Type<CalibratedHopperResponsePayload> type() {
        return TYPE;
    }
}
