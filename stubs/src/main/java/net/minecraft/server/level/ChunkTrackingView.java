// Stand-in for Minecraft's net.minecraft.server.level.ChunkTrackingView: the square of chunks a player sees.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    ChunkTrackingView EMPTY = (x, z) -> false;

    boolean contains(int x, int z);

    default boolean contains(ChunkPos pos) {
        return contains(pos.x(), pos.z());
    }

    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return (x, z) -> Math.max(Math.abs(x - center.x()), Math.abs(z - center.z())) <= viewDistance;
    }
}
