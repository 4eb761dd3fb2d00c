/*
 * Attaches a small map of colony markers to every chunk, exposed through
 * ColonyChunkMarkers.Carrier.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.colony.ColonyChunkMarkers;

import java.util.Map;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ChunkAccess.class)
abstract class ColonyChunkMixin implements ColonyChunkMarkers.Carrier {
    /**
     * Starts as an empty immutable map, so chunks without markers never return null.
     */
    @Unique private Map<String, Long> forest$markers = Map.of();

    @Override
    public Map<String, Long> forest$colonyMarkers() { return forest$markers; }

    @Override
    public void forest$colonyMarkers(Map<String, Long> values) {
        // At most 32 entries and no negative values are accepted. An invalid map throws and leaves
        // the previous markers in place, and Map.copyOf additionally rejects null keys or values.
        if (values.size() > 32 || values.values().stream().anyMatch(v -> v < 0))
            throw new IllegalArgumentException("Invalid colony chunk receipts");
        forest$markers = Map.copyOf(values);
    }
}
