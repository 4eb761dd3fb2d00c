/*
 * Immutable, bounded list of at most 128 chest positions with a rotating cursor and a revision
 * counter. Every change returns a new instance, and the constructor checks the invariants, so
 * invalid decoded data fails instead of loading. remember inserts or refreshes an entry, retain
 * prunes entries, and entriesFromCursor gives the order starting at the cursor.
 */
package dev.braritec.rpg.copper;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.ExtraCodecs;

public record CopperGolemChestMemory(int schemaVersion, List<CopperChestEntry> entries, int cursor, long revision) {
    public static final int CURRENT_SCHEMA = 1;
    public static final int MAX_CHESTS = 128;

    public static final Codec<CopperGolemChestMemory> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            ExtraCodecs.POSITIVE_INT.fieldOf("schema_version").forGetter(CopperGolemChestMemory::schemaVersion),
            CopperChestEntry.CODEC.listOf(0, MAX_CHESTS).fieldOf("entries").forGetter(CopperGolemChestMemory::entries),
            ExtraCodecs.NON_NEGATIVE_INT.fieldOf("cursor").forGetter(CopperGolemChestMemory::cursor),
            ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("revision").forGetter(CopperGolemChestMemory::revision)
        ).apply(instance, CopperGolemChestMemory::new));

    public CopperGolemChestMemory {
        // Copies the list so the caller cannot mutate the stored entries. List.copyOf also throws
        // on null elements.
        entries = List.copyOf(entries);
        // The cursor must index an existing entry, or be 0 when the list is empty. For example, 3
        // entries allow a cursor of 0 to 2.
        if (schemaVersion != CURRENT_SCHEMA || entries.size() > MAX_CHESTS || cursor < 0
                || (!entries.isEmpty() && cursor >= entries.size())
                || (entries.isEmpty() && cursor != 0) || revision < 0L) {
            throw new IllegalArgumentException("memoria inválida");
        }
        // Uniqueness is checked by position only, so the same chest with two different ticks is
        // also rejected.
        if (entries.stream().map(CopperChestEntry::pos).distinct().count() != entries.size()) {
            throw new IllegalArgumentException("cofres duplicados");
        }
    }

    public static CopperGolemChestMemory empty() {
        return new CopperGolemChestMemory(CURRENT_SCHEMA, List.of(), 0, 0L);
    }

    /**
     * Refreshes the tick of an existing position in place, otherwise appends a new entry. The
     * cursor then points just past the touched entry, wrapping to 0 after the last one.
     */
    public CopperGolemChestMemory remember(BlockPos pos, long tick) {
        var next = new ArrayList<>(entries);
        int existing = -1;
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).pos().equals(pos)) {
                existing = i;
                break;
            }
        }
        if (existing >= 0) {
            next.set(existing, new CopperChestEntry(pos, tick));
        } else {
            // When the list is full, the entry with the smallest tick is evicted first, and the
            // earliest index wins ties.
            if (next.size() == MAX_CHESTS) {
                int oldest = 0;
                for (int i = 1; i < next.size(); i++) {
                    if (next.get(i).lastValidatedTick() < next.get(oldest).lastValidatedTick()) oldest = i;
                }
                next.remove(oldest);
            }
            next.add(new CopperChestEntry(pos, tick));
            // The index is taken after the removal and add, so it points at the new last slot even
            // though the removal shifted later entries down.
            existing = next.size() - 1;
        }
        return new CopperGolemChestMemory(CURRENT_SCHEMA, next, (existing + 1) % next.size(), nextRevision());
    }

    public CopperGolemChestMemory retain(List<BlockPos> valid) {
        var next = entries.stream().filter(entry -> valid.contains(entry.pos())).toList();
        // Returns the same instance when nothing was dropped, so the revision does not change and
        // callers can detect "no change" with equals.
        if (next.size() == entries.size()) return this;
        // The cursor is clamped to the last remaining index instead of following its entry. With 5
        // entries, cursor 4 and two entries dropped, it becomes 2.
        return new CopperGolemChestMemory(CURRENT_SCHEMA, next, next.isEmpty() ? 0 : Math.min(cursor, next.size() - 1), nextRevision());
    }

    public List<CopperChestEntry> entriesFromCursor() {
        if (entries.isEmpty()) return List.of();
        var rotated = new ArrayList<CopperChestEntry>(entries.size());
        for (int offset = 0; offset < entries.size(); offset++) {
            // For example, cursor 2 with 4 entries yields indices 2, 3, 0, 1.
            rotated.add(entries.get((cursor + offset) % entries.size()));
        }
        return List.copyOf(rotated);
    }

    private long nextRevision() {
        // Saturates at Long.MAX_VALUE instead of overflowing to a negative value, which the
        // constructor would reject.
        return revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L;
    }
}
