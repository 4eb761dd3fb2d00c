// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: the vertical range of a level.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /**
     * Defaults to 0 here, where Minecraft's interface leaves the minimum Y and height for each
     * level to give.
     */
    default int getMinY() {
        return 0;
    }

    default int getHeight() {
        return 0;
    }

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isInsideBuildHeight(int y) {
        return y >= getMinY() && y <= getMaxY();
    }

    default boolean isInsideBuildHeight(BlockPos pos) {
        return isInsideBuildHeight(pos.getY());
    }

    default boolean isOutsideBuildHeight(int y) {
        return !isInsideBuildHeight(y);
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return !isInsideBuildHeight(pos.getY());
    }

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getMaxSectionY() {
        return getMaxY() >> 4;
    }

    default int getSectionsCount() {
        return getMaxSectionY() - getMinSectionY() + 1;
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - getMinSectionY();
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + getMinSectionY();
    }
}
