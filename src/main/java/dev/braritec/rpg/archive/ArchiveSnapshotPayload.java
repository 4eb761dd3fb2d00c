/*
 * One part of an archive snapshot: table status counters, the transfer flag, and a slice of
 * entries placed at offset within totalEntries. The codec writes the header fields, then the
 * offset, the total and the part's entry count. Each entry follows as an optional item stack, a
 * count varint and a reachable flag. ArchiveSnapshotParts.validate guards both encode and decode,
 * so both sides share the same part rules.
 */
package dev.braritec.rpg.archive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record ArchiveSnapshotPayload(
        BlockPos tablePos, long revision, int activeGolems, int linkedGolems,
        int accessibleChests, int chestCapacity, boolean transfersEnabled, List<Entry> entries,
        int offset, int totalEntries) implements CustomPacketPayload {
    /**
     * Same cap as ArchiveSnapshotParts, so the record and the reassembler agree on the largest
     * snapshot.
     */
    public static final int MAX_ENTRIES = ArchiveSnapshotParts.MAX_ENTRIES;

    /** Single-part snapshot starting at offset zero. */
    public ArchiveSnapshotPayload(BlockPos tablePos, long revision, int activeGolems, int linkedGolems,
            int accessibleChests, int chestCapacity, boolean transfersEnabled, List<Entry> entries) {
        // Total equals entries.size(), yet encode still requires at most PART_ENTRIES entries,
        // because validate limits each part's size.
        this(tablePos, revision, activeGolems, linkedGolems, accessibleChests, chestCapacity,
                transfersEnabled, entries, 0, entries.size());
    }

    public static final Type<ArchiveSnapshotPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "archive_snapshot_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveSnapshotPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ArchiveSnapshotPayload decode(RegistryFriendlyByteBuf buf) {
                    var pos = BlockPos.STREAM_CODEC.decode(buf);
                    long revision = buf.readVarLong();
                    int active = buf.readVarInt(), linked = buf.readVarInt(), accessible = buf.readVarInt();
                    int capacity = buf.readVarInt();
                    boolean enabled = buf.readBoolean();
                    int offset = buf.readVarInt();
                    int total = buf.readVarInt();
                    int count = buf.readVarInt();
                    // Validated before the ArrayList is sized, so a count read from the buffer is
                    // capped at PART_ENTRIES and must fit within total minus offset.
                    ArchiveSnapshotParts.validate(offset, total, count);
                    var entries = new ArrayList<Entry>(count);
                    for (int index = 0; index < count; index++) {
                        // Argument order is the wire order: stack, then count, then reachable
                        // flag. Entry's constructor rejects an empty decoded stack or a
                        // non-positive count with IllegalArgumentException.
                        entries.add(new Entry(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                                buf.readVarInt(), buf.readBoolean()));
                    }
                    return new ArchiveSnapshotPayload(pos, revision, active, linked, accessible,
                            capacity, enabled, entries, offset, total);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ArchiveSnapshotPayload value) {
                    // Rejects a part the decoder would refuse, such as one with more than
                    // PART_ENTRIES entries, before any bytes are written.
                    ArchiveSnapshotParts.validate(value.offset(), value.totalEntries(), value.entries().size());
                    BlockPos.STREAM_CODEC.encode(buf, value.tablePos());
                    buf.writeVarLong(value.revision());
                    buf.writeVarInt(value.activeGolems());
                    buf.writeVarInt(value.linkedGolems());
                    buf.writeVarInt(value.accessibleChests());
                    buf.writeVarInt(value.chestCapacity());
                    buf.writeBoolean(value.transfersEnabled());
                    buf.writeVarInt(value.offset());
                    buf.writeVarInt(value.totalEntries());
                    buf.writeVarInt(value.entries().size());
                    for (var entry : value.entries()) {
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, entry.sample());
                        buf.writeVarInt(entry.count());
                        buf.writeBoolean(entry.reachable());
                    }
                }
            };

    public ArchiveSnapshotPayload {
        // These checks bound offset and total but not the per-part entry limit, which validate
        // applies in the codec.
        if (tablePos == null || revision < 0 || activeGolems < 0 || linkedGolems < 0
                || accessibleChests < 0 || chestCapacity < 0 || entries == null
                || offset < 0 || totalEntries < 0 || totalEntries > MAX_ENTRIES
                || offset > totalEntries || entries.size() > totalEntries - offset) {
            throw new IllegalArgumentException("Invalid archive snapshot");
        }
        tablePos = tablePos.immutable();
        // List.copyOf detaches the list from the caller and throws on null elements.
        entries = List.copyOf(entries);
    }

    @Override
    public Type<ArchiveSnapshotPayload> type() {
        return TYPE;
    }

    public record Entry(ItemStack sample, int count, boolean reachable) {
        public Entry {
            if (sample == null || sample.isEmpty() || count <= 0) {
                throw new IllegalArgumentException("Invalid archive entry");
            }
            // The sample is normalised to count 1, so the amount lives only in count; a sample
            // stack of 32 with count 500 stores a one-item copy and 500.
            sample = sample.copyWithCount(1);
        }
    }
}
