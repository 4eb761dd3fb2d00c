/*
 * Immutable snapshot of one archive: its table and beacon positions, boundary, linked golem IDs,
 * remembered chest positions and a revision counter. Each change made through refresh, link or
 * rememberChests returns a new record with the revision raised by one. A call that changes nothing
 * returns the same instance, so callers can detect a change by identity. The codec writes the sets
 * as sorted lists and rebuilds them on load, and the compact constructor then copies them into
 * unmodifiable sets.
 */
package dev.braritec.rpg.archive;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record ResonanceArchiveRecord(
        UUID archiveId,
        String dimensionId,
        BlockPos tablePos,
        BlockPos beaconPos,
        ArchiveBoundary boundary,
        Set<UUID> linkedGolems,
        Set<BlockPos> knownChests,
        long revision
) {
    /**
     * Caps enforced twice: by the constructor and by the codec's list bounds.
     */
    public static final int MAX_GOLEMS = 8;
    public static final int MAX_CHESTS = 64;
    /**
     * Sorting the sets before encoding means equal contents always save in the same order. A golem
     * or chest list longer than its cap fails to decode. Missing golem and chest lists default to
     * empty, and a missing revision defaults to 0.
     */
    public static final Codec<ResonanceArchiveRecord> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("archive_id").forGetter(ResonanceArchiveRecord::archiveId),
            Codec.STRING.fieldOf("dimension").forGetter(ResonanceArchiveRecord::dimensionId),
            BlockPos.CODEC.fieldOf("table_pos").forGetter(ResonanceArchiveRecord::tablePos),
            BlockPos.CODEC.fieldOf("beacon_pos").forGetter(ResonanceArchiveRecord::beaconPos),
            ArchiveBoundary.CODEC.fieldOf("boundary").forGetter(ResonanceArchiveRecord::boundary),
            UUIDUtil.CODEC.listOf(0, MAX_GOLEMS).optionalFieldOf("linked_golems", List.of())
                    .forGetter(record -> record.linkedGolems().stream().sorted().toList()),
            BlockPos.CODEC.listOf(0, MAX_CHESTS).optionalFieldOf("known_chests", List.of())
                    .forGetter(record -> record.knownChests().stream().sorted().toList()),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L)
                    .forGetter(ResonanceArchiveRecord::revision)
    ).apply(instance, (
            archiveId, dimension, table, beacon, boundary, golems, chests, revision
    ) -> new ResonanceArchiveRecord(
            archiveId, dimension, table, beacon, boundary,
            new LinkedHashSet<>(golems), new LinkedHashSet<>(chests), revision
    )));

    /**
     * Throws IllegalArgumentException for any null component, a negative revision or an over-cap
     * set. Positions are turned immutable so a mutable BlockPos handed in later cannot change
     * stored values, and Set.copyOf also rejects null elements.
     */
    public ResonanceArchiveRecord {
        if (archiveId == null || dimensionId == null || tablePos == null || beaconPos == null
                || boundary == null || linkedGolems == null || knownChests == null || revision < 0
                || linkedGolems.size() > MAX_GOLEMS || knownChests.size() > MAX_CHESTS) {
            throw new IllegalArgumentException("Invalid resonance archive record");
        }
        tablePos = tablePos.immutable();
        beaconPos = beaconPos.immutable();
        linkedGolems = Set.copyOf(linkedGolems);
        knownChests = Set.copyOf(knownChests.stream().map(BlockPos::immutable).toList());
    }

    /**
     * Replaces only the table and boundary, keeping beacon, golems and chests. The revision is
     * raised even when the inputs equal the current values.
     */
    public ResonanceArchiveRecord refresh(BlockPos table, ArchiveBoundary nextBoundary) {
        return new ResonanceArchiveRecord(
                archiveId, dimensionId, table, beaconPos, nextBoundary,
                linkedGolems, knownChests, nextRevision()
        );
    }

    /**
     * Linking an already linked golem is a no-op returning this, even at the cap. A new golem when
     * eight are already linked throws IllegalStateException.
     */
    public ResonanceArchiveRecord link(UUID golemId) {
        if (linkedGolems.contains(golemId)) {
            return this;
        }
        if (linkedGolems.size() >= MAX_GOLEMS) {
            throw new IllegalStateException("archive golem limit");
        }
        LinkedHashSet<UUID> next = new LinkedHashSet<>(linkedGolems);
        next.add(golemId);
        return new ResonanceArchiveRecord(
                archiveId, dimensionId, tablePos, beaconPos, boundary,
                next, knownChests, nextRevision()
        );
    }

    /**
     * Rebuilds the chest set from scratch rather than merging, so previously known chests missing
     * from discovered are dropped. Positions inside the boundary are kept in iteration order until
     * capacity is reached. For example, capacity 2 with A, B and C all inside keeps A and B, and
     * capacity 0 or less keeps none. Capacity must not admit more than MAX_CHESTS positions, or
     * the constructor throws.
     */
    public ResonanceArchiveRecord rememberChests(Collection<BlockPos> discovered, int capacity) {
        LinkedHashSet<BlockPos> next = new LinkedHashSet<>();
        for (BlockPos pos : discovered) {
            if (boundary.contains(pos) && next.size() < capacity) {
                next.add(pos.immutable());
            }
        }
        // Set equality ignores order, so the same positions found in a different order leave the
        // record and its revision untouched.
        if (next.equals(knownChests)) {
            return this;
        }
        return new ResonanceArchiveRecord(
                archiveId, dimensionId, tablePos, beaconPos, boundary,
                linkedGolems, next, nextRevision()
        );
    }

    private long nextRevision() {
        // Saturates instead of overflowing into a negative revision
        return revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1;
    }
}
