/*
 * Splits a list of archive entries into consecutive index ranges so each snapshot part stays
 * within PART_ENTRIES entries and ENTRY_BUDGET bytes. measure encodes each entry's sample to learn
 * its size, then hands those sizes to partition.
 */
package dev.braritec.rpg.archive;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** Partitions archive entries into wire-bounded snapshot parts. */
public final class ArchiveWireBatches {
    /** Byte budget for the entries of one snapshot part. */
    public static final int ENTRY_BUDGET = 1_048_448;

    public record Range(int start, int end) {}

    public static final class UnrepresentableItem extends RuntimeException {
        private UnrepresentableItem() {
            super("Archive item exceeds the bounded wire representation");
        }
    }

    private ArchiveWireBatches() {}

    /** Measures every complete entry and then partitions by maximum size. */
    public static <E> List<Range> measure(List<E> entries, Function<E, ItemStack> sample,
            RegistryAccess registries) {
        // The buffer's maximum capacity is ENTRY_BUDGET, so a sample that is too large, or
        // otherwise fails to encode, throws and becomes UnrepresentableItem. One buffer is cleared
        // and reused per entry, then released in finally.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(256, ENTRY_BUDGET), registries);
        try {
            return partition(entries, entry -> {
                buffer.clear();
                try {
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, sample.apply(entry));
                } catch (RuntimeException invalidRepresentation) {
                    throw new UnrepresentableItem();
                }
                // Worst case for the count varint plus the reachable flag.
                return buffer.writerIndex() + 6;
            });
        } finally {
            buffer.release();
        }
    }

    public static <E> List<Range> partition(List<E> entries, ToIntFunction<E> encodedBytes) {
        if (entries.size() > ArchiveSnapshotParts.MAX_ENTRIES) throw new IllegalArgumentException("Archive capacity");
        // An empty archive still yields one range, matching the empty part that validate accepts
        // at offset 0 with total 0.
        if (entries.isEmpty()) return List.of(new Range(0, 0));
        var ranges = new ArrayList<Range>();
        int start = 0;
        int used = 0;
        for (int index = 0; index < entries.size(); index++) {
            int size = encodedBytes.applyAsInt(entries.get(index));
            if (size <= 0 || size > ENTRY_BUDGET) {
                throw new UnrepresentableItem();
            }
            // Greedy split: a range closes when it already holds PART_ENTRIES entries or the next
            // entry would exceed the budget. Comparing against ENTRY_BUDGET - used avoids int
            // overflow. For example, 300 entries of 100 bytes give (0,128), (128,256) and
            // (256,300).
            if (index - start == ArchiveSnapshotParts.PART_ENTRIES || size > ENTRY_BUDGET - used) {
                ranges.add(new Range(start, index));
                start = index;
                used = 0;
            }
            used += size;
        }
        ranges.add(new Range(start, entries.size()));
        return List.copyOf(ranges);
    }
}
