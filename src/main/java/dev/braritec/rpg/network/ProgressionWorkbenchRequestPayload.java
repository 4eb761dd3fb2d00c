/*
 * Sends a workbench action together with the workbench position, the position through the BlockPos
 * codec and the action as its ordinal in a variable-length int. Decoding goes through
 * ProgressionWorkbenchAction.byId and then this constructor, so an unknown id or a missing value
 * throws.
 */
package dev.braritec.rpg.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ProgressionWorkbenchRequestPayload(BlockPos pos, ProgressionWorkbenchAction action)
        implements CustomPacketPayload {
    public static final Type<ProgressionWorkbenchRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "progression_workbench_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ProgressionWorkbenchRequestPayload> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, ProgressionWorkbenchRequestPayload::pos,
                    ByteBufCodecs.VAR_INT.map(ProgressionWorkbenchAction::byId, ProgressionWorkbenchAction::ordinal),
                    ProgressionWorkbenchRequestPayload::action,
                    ProgressionWorkbenchRequestPayload::new);

    public ProgressionWorkbenchRequestPayload {
        // Both values must be present; IllegalArgumentException is thrown for either being null.
        if (pos == null || action == null) {
            throw new IllegalArgumentException("Invalid workbench request");
        }
        // Stores a fixed copy so a mutable position passed in cannot change after construction.
        pos = pos.immutable();
    }

    @Override
    public Type<ProgressionWorkbenchRequestPayload> type() {
        return TYPE;
    }
}
