/*
 * Network payload naming a table position, the revision the sender saw, an action and an index.
 * The codec writes the position, then the revision, the action ordinal and the index as varints.
 * Decode checks the ordinal before indexing values(), and the compact constructor then enforces
 * the remaining bounds for both decoded and locally built requests.
 */
package dev.braritec.rpg.archive;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ArchiveRequestPayload(BlockPos tablePos, long revision, ArchiveAction action, int index)
        implements CustomPacketPayload {
    public static final Type<ArchiveRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "archive_request_v2"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveRequestPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ArchiveRequestPayload decode(RegistryFriendlyByteBuf buf) {
                    var pos = BlockPos.STREAM_CODEC.decode(buf);
                    long revision = buf.readVarLong();
                    int actionId = buf.readVarInt();
                    // An out-of-range ordinal becomes IllegalArgumentException here rather than an
                    // ArrayIndexOutOfBoundsException from values().
                    if (actionId < 0 || actionId >= ArchiveAction.values().length) {
                        throw new IllegalArgumentException("Invalid archive action");
                    }
                    return new ArchiveRequestPayload(pos, revision,
                            ArchiveAction.values()[actionId], buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ArchiveRequestPayload value) {
                    BlockPos.STREAM_CODEC.encode(buf, value.tablePos());
                    buf.writeVarLong(value.revision());
                    buf.writeVarInt(value.action().ordinal());
                    buf.writeVarInt(value.index());
                }
            };

    public ArchiveRequestPayload {
        // Revision must be non-negative and index at least -1, so -1 is the only negative index
        // accepted.
        if (tablePos == null || action == null || revision < 0 || index < -1) {
            throw new IllegalArgumentException("Invalid archive request");
        }
        // Keeps an immutable copy so a caller's mutable BlockPos cannot change the record
        // afterwards.
        tablePos = tablePos.immutable();
    }

    @Override
    public Type<ArchiveRequestPayload> type() {
        return TYPE;
    }
}
