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
        return new Positioned(center, viewDistance);
    }

    /** The square of chunks within the view distance of a centre chunk. */
    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int x, int z) {
            return Math.max(Math.abs(x - center.x()), Math.abs(z - center.z())) <= viewDistance;
        }

        public void forEach(java.util.function.Consumer<ChunkPos> action) {
            for (int x = center.x() - viewDistance; x <= center.x() + viewDistance; x++)
                for (int z = center.z() - viewDistance; z <= center.z() + viewDistance; z++) action.accept(new ChunkPos(x, z));
        }
    }
}
