/*
 * Keeps a per-town revision number on each chunk through the Carrier interface, which the chunk
 * object must implement. Both methods unwrap ImposterProtoChunk first, so markers are read from
 * and written to the wrapped chunk.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;

/** Per-town revision markers carried by chunks. */
public final class ColonyChunkMarkers {
    private ColonyChunkMarkers() {}

    public interface Carrier {
        Map<String,Long> forest$colonyMarkers();
        void forest$colonyMarkers(Map<String,Long> markers);
    }

    public static long revision(ChunkAccess access, String town) {
        access = access instanceof ImposterProtoChunk proxy ? proxy.getWrapped() : access;
        return ((Carrier) access).forest$colonyMarkers().getOrDefault(town, 0L);
    }
    public static void set(ChunkAccess access, String town, long revision) {
        access = access instanceof ImposterProtoChunk proxy ? proxy.getWrapped() : access;
        Carrier carrier = (Carrier) access;
        var map = new LinkedHashMap<>(carrier.forest$colonyMarkers());
        // A chunk holds at most 32 distinct towns. Updating a town that is already present still
        // works at the cap.
        if (map.size() >= 32 && !map.containsKey(town)) throw new IllegalStateException("Too many colony owners in one chunk");
        // Math::max keeps revisions from going backwards: with 7 stored, setting 5 keeps 7.
        map.merge(town, revision, Math::max);
        carrier.forest$colonyMarkers(Map.copyOf(map));
        access.markUnsaved();
    }
}
