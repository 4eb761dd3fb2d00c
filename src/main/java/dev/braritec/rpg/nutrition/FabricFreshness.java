/*
 * Connects freshness tracking to server events. FreshnessRuntime is ticked at the end of every
 * server tick and cleared when the server stops. It is told about each barrel in a chunk that
 * loads, and it gets the level and position of each chunk that unloads.
 */
package dev.braritec.rpg.nutrition;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Connects the freshness runtime to server ticks, server shutdown and barrel chunk loading. */
public final class FabricFreshness {
    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(FreshnessRuntime::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(FreshnessRuntime::clear);
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, newlyGenerated) -> {
            // Forwards only barrels; other block entities in the chunk are ignored.
            for (BlockEntity entity : chunk.getBlockEntities().values()) {
                if (entity instanceof BarrelBlockEntity barrel) FreshnessRuntime.loaded(barrel);
            }
        });
        ServerChunkEvents.CHUNK_UNLOAD.register((level, chunk) ->
                FreshnessRuntime.unloaded(level, chunk.getPos()));
    }

    private FabricFreshness() {}
}
