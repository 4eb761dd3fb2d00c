// Stand-in for Minecraft's net.minecraft.world.level.PathNavigationRegion: a box of a level that path finding reads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PathNavigationRegion implements BlockGetter {
    protected final Level level;
    private final BlockPos from;
    private final BlockPos to;

    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) {
        this.level = level;
        this.from = from.immutable();
        this.to = to.immutable();
    }

    /**
     * Reads are bounded by the exact block X and Z of the corners, whereas Minecraft's region
     * takes every block of the chunks between the corners' chunks.
     */
    private boolean inside(BlockPos pos) {
        return pos.getX() >= Math.min(from.getX(), to.getX()) && pos.getX() <= Math.max(from.getX(), to.getX())
                && pos.getZ() >= Math.min(from.getZ(), to.getZ()) && pos.getZ() <= Math.max(from.getZ(), to.getZ());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos) ? level.getBlockState(pos) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return inside(pos) ? level.getBlockEntity(pos) : null;
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }
}
