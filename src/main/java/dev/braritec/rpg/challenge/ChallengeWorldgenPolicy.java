/*
 * Decides which generated structures qualify for challenges and gives each placed structure a
 * string key built from its dimension, type and bounding box. The same helpers then read the type
 * back from that key and clamp a structure's box to the part inside one chunk. Approval goes
 * through ChallengeStructureCatalog, so adding a catalog entry approves the structure here too.
 */
package dev.braritec.rpg.challenge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public final class ChallengeWorldgenPolicy {
    public static final String FIRST_APPROVED_STRUCTURE = "minecraft:trial_chambers";

    private ChallengeWorldgenPolicy() {
    }

    /**
     * Checks only whether the id is in the catalog, with no dimension check.
     */
    static boolean approved(String structureId) {
        return ChallengeStructureCatalog.known(structureId);
    }

    static boolean approved(String dimensionId, String structureId) {
        return ChallengeStructureCatalog.profile(dimensionId, structureId).isPresent();
    }

    /**
     * Only approved structures in the matching dimension get a key; anything else throws instead
     * of returning a key. The format is dimension|structure|minX,minY,minZ:maxX,maxY,maxZ, for
     * example minecraft:overworld|minecraft:trial_chambers|0,-40,16:31,-20,47.
     */
    static String stableStructureId(String dimensionId, String structureId, BoundingBox box) {
        if (dimensionId == null || dimensionId.isBlank() || !approved(dimensionId, structureId) || box == null) {
            throw new IllegalArgumentException("Invalid generated challenge structure");
        }
        return stableStructureCoordinates(dimensionId, structureId, box);
    }

    /**
     * Skips catalog approval and requires only non-blank ids and a box, so any structure id can be
     * keyed.
     */
    static String stableManualStructureId(String dimensionId, String structureId, BoundingBox box) {
        if (dimensionId == null || dimensionId.isBlank() || structureId == null || structureId.isBlank()
                || box == null) {
            throw new IllegalArgumentException("Invalid manual challenge structure");
        }
        return stableStructureCoordinates(dimensionId, structureId, box);
    }

    private static String stableStructureCoordinates(String dimensionId, String structureId, BoundingBox box) {
        return dimensionId + "|" + structureId + "|"
                + box.minX() + "," + box.minY() + "," + box.minZ() + ":"
                + box.maxX() + "," + box.maxY() + "," + box.maxZ();
    }

    /**
     * Reads the second '|' field back out of a key; a null, blank or single-field string gives "".
     */
    static String structureType(String stableStructureId) {
        if (stableStructureId == null || stableStructureId.isBlank()) {
            return "";
        }
        String[] parts = stableStructureId.split("\\|", 3);
        return parts.length >= 2 ? parts[1] : "";
    }

    /**
     * These four bounds keep a one-block margin inside the chunk, then clamp to the box. Chunk 0
     * spans 0..15, so the interior X runs from max(1, minX) to min(14, maxX). When the box misses
     * that interior, the min bound ends up greater than the max bound.
     */
    static int minInteriorX(ChunkPos chunk, BoundingBox box) {
        return Math.max(chunk.getMinBlockX() + 1, box.minX());
    }

    static int maxInteriorX(ChunkPos chunk, BoundingBox box) {
        return Math.min(chunk.getMaxBlockX() - 1, box.maxX());
    }

    static int minInteriorZ(ChunkPos chunk, BoundingBox box) {
        return Math.max(chunk.getMinBlockZ() + 1, box.minZ());
    }

    static int maxInteriorZ(ChunkPos chunk, BoundingBox box) {
        return Math.min(chunk.getMaxBlockZ() - 1, box.maxZ());
    }

    /**
     * Edges are inclusive, and Y is ignored.
     */
    static boolean insideChunk(ChunkPos chunk, BlockPos pos) {
        return pos.getX() >= chunk.getMinBlockX() && pos.getX() <= chunk.getMaxBlockX()
                && pos.getZ() >= chunk.getMinBlockZ() && pos.getZ() <= chunk.getMaxBlockZ();
    }
}
