/*
 * Carries a client request naming a hopper position, a filter slot and a clear flag.
 */
package dev.braritec.rpg.hopper;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sets a filter slot from the cursor or clears it; slot -1 only requests the
 * current filter.
 */
public record CalibratedHopperRequestPayload(BlockPos hopperPos, int slot, boolean clear)
        implements CustomPacketPayload {
    public static final Type<CalibratedHopperRequestPayload> TYPE = new Type<>(Identifier
            .fromNamespaceAndPath("braritec_rpg", "calibrated_hopper_request"));
    /**
     * Fields are written as position, var-int slot, then boolean clear. Decoding builds the record
     * through its constructor, so the checks below also run on incoming packets.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CalibratedHopperRequestPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,
                    CalibratedHopperRequestPayload::hopperPos,
                    ByteBufCodecs.VAR_INT,
                    CalibratedHopperRequestPayload::slot,
                    ByteBufCodecs.BOOL,
                    CalibratedHopperRequestPayload::clear,
                    CalibratedHopperRequestPayload::new);

    public CalibratedHopperRequestPayload {
        // Slot must be -1 through 4 for five slots; for example, slot 5 or -2 throws.
        if (hopperPos == null || slot < -1 || slot >= HopperFilterData.SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid calibrated hopper request");
        }
        // The position is stored in immutable form, so a mutable one passed in cannot change it
        // afterwards.
        hopperPos = hopperPos.immutable();
    }

    @Override
    public Type<CalibratedHopperRequestPayload> type() {
        return TYPE;
    }
}
