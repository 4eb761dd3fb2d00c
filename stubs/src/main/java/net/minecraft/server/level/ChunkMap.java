// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the chunk map of a server level; keeps the chunk data written to it.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    protected final ServerLevel level;
    private final Map<ChunkPos, CompoundTag> written = new ConcurrentHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        written.put(pos, data.copy());
        return CompletableFuture.completedFuture(null);
    }

    protected boolean save(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        return chunk.tryMarkSaved();
    }

    public CompoundTag read(ChunkPos pos) {
        CompoundTag data = written.get(pos);
        return data == null ? null : data.copy();
    }

    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }
}
