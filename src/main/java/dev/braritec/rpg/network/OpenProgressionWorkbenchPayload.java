/*
 * Names the block position of a progression workbench to open, encoded with the standard BlockPos
 * stream codec.
 */
package dev.braritec.rpg.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record OpenProgressionWorkbenchPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<OpenProgressionWorkbenchPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "open_progression_workbench"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenProgressionWorkbenchPayload> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, OpenProgressionWorkbenchPayload::pos,
                    OpenProgressionWorkbenchPayload::new);

    public OpenProgressionWorkbenchPayload {
        if (pos == null) throw new IllegalArgumentException("Workbench position is required");
        // immutable() turns a MutableBlockPos into a fixed copy, so later changes to the caller's
        // position cannot alter the payload.
        pos = pos.immutable();
    }

    @Override
    public Type<OpenProgressionWorkbenchPayload> type() {
        return TYPE;
    }
}
