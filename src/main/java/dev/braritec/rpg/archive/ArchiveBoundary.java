/*
 * The block box an archive covers, stored with its record: the inclusive corners min and max found
 * by the obsidian ring search in ResonanceArchiveStructure. width and depth count blocks on the X
 * and Z axes, and contains tells whether a golem, chest or endpoint lies inside. The codec saves
 * both corners and refuses, on load, a box whose corners are swapped or that is larger than the
 * biggest ring the structure search can produce.
 */
package dev.braritec.rpg.archive;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;

public record ArchiveBoundary(BlockPos min, BlockPos max) {
    /**
     * The ring search uses half-extents of 4 to 10 around the table and spans the table layer up
     * to seven blocks above, so no valid archive is wider than 21 blocks or taller than 8.
     */
    private static final int MAX_HORIZONTAL = 21;
    private static final int MAX_HEIGHT = 8;

    public static final Codec<ArchiveBoundary> CODEC = RecordCodecBuilder.<ArchiveBoundary>create(instance -> instance.group(
            BlockPos.CODEC.fieldOf("min").forGetter(ArchiveBoundary::min),
            BlockPos.CODEC.fieldOf("max").forGetter(ArchiveBoundary::max)
    ).apply(instance, ArchiveBoundary::new)).validate(ArchiveBoundary::checked);

    /**
     * Throws IllegalArgumentException for a null corner. Corners are turned immutable so a mutable
     * BlockPos handed in later cannot move the stored box.
     */
    public ArchiveBoundary {
        if (min == null || max == null) {
            throw new IllegalArgumentException("Invalid archive boundary");
        }
        min = min.immutable();
        max = max.immutable();
    }

    /** Number of blocks along X, both corners included. */
    public int width() {
        return max.getX() - min.getX() + 1;
    }

    /** Number of blocks along Z, both corners included. */
    public int depth() {
        return max.getZ() - min.getZ() + 1;
    }

    /** Number of blocks along Y, both corners included. */
    private int height() {
        return max.getY() - min.getY() + 1;
    }

    /** True when the position lies inside the box, faces included. */
    public boolean contains(BlockPos pos) {
        return pos != null
                && pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    private static DataResult<ArchiveBoundary> checked(ArchiveBoundary boundary) {
        if (boundary.width() < 1 || boundary.depth() < 1 || boundary.height() < 1) {
            return DataResult.error(() -> "Archive boundary corners are out of order");
        }
        if (boundary.width() > MAX_HORIZONTAL || boundary.depth() > MAX_HORIZONTAL
                || boundary.height() > MAX_HEIGHT) {
            return DataResult.error(() -> "Archive boundary exceeds the largest valid ring");
        }
        return DataResult.success(boundary);
    }
}
