// Stand-in for Fabric API's ServerChunkEvents: chunk load (with whether it was just generated) and unload.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (level, chunk, generated) -> {
        for (Load listener : listeners) listener.onChunkLoad(level, chunk, generated);
    });
    public static final Event<Unload> CHUNK_UNLOAD = new Event<>(listeners -> (level, chunk) -> {
        for (Unload listener : listeners) listener.onChunkUnload(level, chunk);
    });

    private ServerChunkEvents() {
    }

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel level, LevelChunk chunk, boolean generated);
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(ServerLevel level, LevelChunk chunk);
    }
}
