/*
 * Server-wide saved data holding every archive record, keyed by archive ID and obtained through
 * get. Because records are immutable, each mutation replaces the map entry and calls setDirty so
 * the change is written on the next save. register finds an archive by its beacon, while find and
 * remove locate archives by table. link and rememberChests re-read the stored record by ID, so a
 * stale copy held by a caller never overwrites newer state.
 */
package dev.braritec.rpg.archive;

import com.mojang.serialization.Codec;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class ResonanceArchiveState extends SavedData {
    /**
     * Saved as one list under "archives". On load, a later record with a repeated ID replaces the
     * earlier one.
     */
    static final Codec<ResonanceArchiveState> CODEC = ResonanceArchiveRecord.CODEC.listOf()
            .fieldOf("archives")
            .codec()
            .xmap(ResonanceArchiveState::new, state -> List.copyOf(state.archives.values()));
    /**
     * The no-argument constructor supplies an empty state when nothing has been saved yet.
     */
    private static final SavedDataType<ResonanceArchiveState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("braritec_rpg", "resonance_archives"),
            ResonanceArchiveState::new,
            CODEC,
            DataFixTypes.LEVEL
    );

    /**
     * Insertion order makes find and register return the earliest-inserted match when several
     * qualify.
     */
    private final Map<UUID, ResonanceArchiveRecord> archives = new LinkedHashMap<>();

    public ResonanceArchiveState() {
    }

    private ResonanceArchiveState(List<ResonanceArchiveRecord> loaded) {
        loaded.forEach(record -> archives.put(record.archiveId(), record));
    }

    /**
     * computeIfAbsent returns the same stored instance on every call for a given server data
     * storage.
     */
    public static ResonanceArchiveState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns a snapshot, so later changes to the state are not reflected in it.
     */
    public List<ResonanceArchiveRecord> archives() {
        return List.copyOf(archives.values());
    }

    /**
     * Linear scan that returns null when no archive in that dimension uses the table.
     */
    public ResonanceArchiveRecord find(String dimension, BlockPos tablePos) {
        return archives.values().stream()
                .filter(record -> record.dimensionId().equals(dimension)
                        && record.tablePos().equals(tablePos))
                .findFirst()
                .orElse(null);
    }

    /**
     * Identifies an archive by dimension and beacon. A match is refreshed with the new table and
     * boundary, keeping its ID, golems and chests, while no match creates a fresh random ID with
     * empty sets at revision 0. For example, if archive A sits on table T over beacon B1 and T is
     * registered over beacon B2, a new archive is created and A is removed.
     */
    public ResonanceArchiveRecord register(
            String dimension,
            BlockPos tablePos,
            BlockPos beaconPos,
            ArchiveBoundary boundary
    ) {
        ResonanceArchiveRecord current = archives.values().stream()
                .filter(record -> record.dimensionId().equals(dimension)
                        && record.beaconPos().equals(beaconPos))
                .findFirst()
                .orElse(null);
        ResonanceArchiveRecord next = current == null
                ? new ResonanceArchiveRecord(
                UUID.randomUUID(), dimension, tablePos, beaconPos, boundary, Set.of(), Set.of(), 0
        )
                : current.refresh(tablePos, boundary);
        // Drop any other archive that still claims this table position
        archives.entrySet().removeIf(entry -> !entry.getKey().equals(next.archiveId())
                && entry.getValue().dimensionId().equals(dimension)
                && entry.getValue().tablePos().equals(tablePos));
        archives.put(next.archiveId(), next);
        setDirty();
        return next;
    }

    public ResonanceArchiveRecord rememberChests(
            ResonanceArchiveRecord current,
            Collection<BlockPos> discovered,
            int capacity
    ) {
        // Returns null when the archive has since been removed, so callers must handle that case.
        ResonanceArchiveRecord authoritative = archives.get(current.archiveId());
        if (authoritative == null) {
            return null;
        }
        // Clamps capacity into 0 to MAX_CHESTS so the record constructor's limit always holds: 100
        // becomes 64 and -5 becomes 0.
        ResonanceArchiveRecord next = authoritative.rememberChests(discovered, Math.max(
                0,
                Math.min(ResonanceArchiveRecord.MAX_CHESTS, capacity)
        ));
        // Identity comparison works because unchanged records come back as the same instance, so
        // nothing is marked dirty.
        if (next != authoritative) {
            archives.put(next.archiveId(), next);
            setDirty();
        }
        return next;
    }

    public ResonanceArchiveRecord link(ResonanceArchiveRecord current, UUID golemId) {
        ResonanceArchiveRecord authoritative = archives.get(current.archiveId());
        if (authoritative == null) {
            return null;
        }
        // May throw IllegalStateException when a new golem would exceed the record's cap.
        ResonanceArchiveRecord next = authoritative.link(golemId);
        if (next != authoritative) {
            archives.put(next.archiveId(), next);
            setDirty();
        }
        return next;
    }

    public void remove(String dimension, BlockPos tablePos) {
        // Removes every archive on that table in the dimension, and marks dirty only if something
        // was removed.
        if (archives.entrySet().removeIf(entry -> entry.getValue().dimensionId().equals(dimension)
                && entry.getValue().tablePos().equals(tablePos))) {
            setDirty();
        }
    }
}
