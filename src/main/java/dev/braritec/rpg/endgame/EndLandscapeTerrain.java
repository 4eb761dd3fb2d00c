/*
 * Raises or lowers each deep End stone column of an outer-End chunk during world generation by a
 * noise offset from EndLandscapeField, scaled by ground depth. A chunk is processed once: it must
 * be in the End, in the outer End, not yet at TERRAIN status, and still at landscape version 0.
 * The version is set to 3 before any work. Boxes for nearby generated legacy chunks and nearby
 * structure starts are collected first, and the offset fades to zero as a column nears any of
 * them. Heightmaps are primed before sampling and again after the edits, so later steps see the
 * new surface.
 */
package dev.braritec.rpg.endgame;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Reshapes outer End terrain columns, easing off near legacy chunks and nearby structures. */
public final class EndLandscapeTerrain {
    private EndLandscapeTerrain() {
    }

    public static ChunkAccess apply(ChunkAccess chunk, WorldGenRegion region, StructureManager structures) {
        if (!Level.END.equals(region.getLevel().dimension())
                || !EndEcosystem.isOuterEnd(chunk.getPos())
                || chunk.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)
                || EndLandscapeChunk.data(chunk).forest$landscapeVersion() != 0) {
            return chunk;
        }
        // Setting the version before the work means any later call for this chunk returns early at
        // the check above.
        EndLandscapeChunk.data(chunk).forest$landscapeVersion(3);
        var legacyAreas = new ArrayList<BoundingBox>();
        var chunkPos = chunk.getPos();
        // Generated neighbours without the current landscape limit reshaping near them.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The 5x5 chunk area around this chunk, skipping the chunk itself and any chunk
                // the region cannot supply.
                if ((dx == 0 && dz == 0) || !region.hasChunk(chunkPos.x() + dx, chunkPos.z() + dz)) {
                    continue;
                }
                var neighbor = region.getChunk(chunkPos.x() + dx, chunkPos.z() + dz, ChunkStatus.EMPTY, false);
                if (neighbor != null
                        && neighbor.getPersistedStatus().isOrAfter(ChunkStatus.TERRAIN)
                        && !EndLandscapeChunk.current(neighbor)) {
                    // A generated neighbour that is not current gets a box covering its full 16x16
                    // columns; only x and z matter, because distance ignores y.
                    int minX = neighbor.getPos().getMinBlockX();
                    int minZ = neighbor.getPos().getMinBlockZ();
                    legacyAreas.add(new BoundingBox(minX, 0, minZ, minX + 15, 255, minZ + 15));
                }
            }
        }
        // Structures within 40 blocks of this chunk are kept clear as well.
        var structureAreas = new HashSet<BoundingBox>();
        // A 17x17 square of chunks, reaching up to 128 blocks out, is searched for valid structure
        // starts whose boxes reach within 40 blocks of this chunk's edges.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                if (!region.hasChunk(chunkPos.x() + dx, chunkPos.z() + dz)) {
                    continue;
                }
                var neighbor = region.getChunk(chunkPos.x() + dx, chunkPos.z() + dz, ChunkStatus.EMPTY, false);
                for (var start : neighbor.getAllStarts().values()) {
                    if (start.isValid()) {
                        var box = start.getBoundingBox();
                        if (box.intersects(chunkPos.getMinBlockX() - 40, chunkPos.getMinBlockZ() - 40,
                                chunkPos.getMaxBlockX() + 40, chunkPos.getMaxBlockZ() + 40)) {
                            structureAreas.add(box);
                        }
                    }
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
        var cursor = new BlockPos.MutableBlockPos();
        for (int localX = 0; localX < 16; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int x = chunkPos.getMinBlockX() + localX;
                int z = chunkPos.getMinBlockZ() + localZ;
                int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // Columns less than 8 above the minimum, within 24 of the maximum, or not topped
                // by End stone are skipped.
                if (surfaceY < chunk.getMinY() + 8 || surfaceY > chunk.getMaxY() - 24
                        || !chunk.getBlockState(cursor.set(x, surfaceY, z)).is(Blocks.END_STONE)) {
                    continue;
                }
                int depth = 0;
                // Counts contiguous End stone downward from the surface, capped at 24.
                while (depth < 24 && surfaceY - depth >= chunk.getMinY()
                        && chunk.getBlockState(cursor.set(x, surfaceY - depth, z)).is(Blocks.END_STONE)) {
                    depth++;
                }
                // Thin ground is left untouched.
                if (depth < 8) {
                    continue;
                }
                // Strength grows with depth: the argument is (depth - 6) / 12, e.g. 2/12 at depth
                // 8 and 1.0 at depth 18.
                double strength = EndLandscapeField.smooth((depth - 6) / 12.0);
                for (var box : legacyAreas) {
                    // Each box can only lower strength; for legacy chunks the argument is 0 one
                    // block away and 1.0 at 33 blocks, while structures add an 8-block margin,
                    // reaching 1.0 at 40.
                    strength = Math.min(strength, EndLandscapeField.smooth((distance(x, z, box) - 1.0) / 32.0));
                }
                for (var box : structureAreas) {
                    strength = Math.min(strength, EndLandscapeField.smooth((distance(x, z, box) - 8.0) / 32.0));
                }
                // Noise is sampled at the column centre with the region seed, so the same seed and
                // column always give the same input.
                int offset = (int) Math.round(EndLandscapeField.offset(region.getSeed(), x + 0.5, z + 0.5) * strength);
                // Keep at least eight blocks of ground when carving down.
                offset = Math.max(offset, 8 - depth);
                if (offset > 0) {
                    // Raising stacks End stone directly above the old surface, with flags 0.
                    for (int y = surfaceY + 1; y <= surfaceY + offset; y++) {
                        chunk.setBlockState(cursor.set(x, y, z), Blocks.END_STONE.defaultBlockState(), 0);
                    }
                } else {
                    // Lowering clears downward from the surface; offset -2 removes surfaceY and
                    // surfaceY - 1, and offset 0 removes nothing.
                    for (int y = surfaceY; y > surfaceY + offset; y--) {
                        chunk.setBlockState(cursor.set(x, y, z), Blocks.AIR.defaultBlockState(), 0);
                    }
                }
            }
        }
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));
        // Marking the chunk unsaved keeps both the block edits and the version flag for saving.
        chunk.markUnsaved();
        return chunk;
    }

    /**
     * Horizontal distance from a column to a box edge, zero inside it: each axis takes the gap
     * beyond min or max, so x 5 against a box at x 10..20 gives 5.
     */
    private static double distance(int x, int z, BoundingBox box) {
        return Math.hypot(Math.max(0, Math.max(box.minX() - x, x - box.maxX())),
                Math.max(0, Math.max(box.minZ() - z, z - box.maxZ())));
    }
}
